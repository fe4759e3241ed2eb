#!/usr/bin/env bash
# Stand-in for a Pulsar cluster: starts or stops the real standalone broker (pulsar-broker, on a
# classpath and JVM of its own) on this machine's loopback, at pulsar://127.0.0.1:6650. Its data
# lives in a temp folder that each start wipes.
#   bash stubs/pulsar/broker.sh start   # returns once public/default is served
#   bash stubs/pulsar/broker.sh stop
#   bash stubs/pulsar/broker.sh test    # start, build and run the tests (mvn test), stop
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=${PULSAR_WORK:-${TMPDIR:-/tmp}/nstream-pulsar-broker}
case "${1:-}" in
  start)
    rm -rf "$work"
    mkdir -p "$work"
    mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath"
    # started inside the work folder, where the broker keeps its relative data/ too
    cd "$work"
    nohup java -cp "$(cat "$work/classpath")" org.apache.pulsar.PulsarStandaloneStarter \
      --config "$here/standalone.conf" --no-functions-worker --no-stream-storage --wipe-data \
      --bookkeeper-dir "$work/bookkeeper" --zookeeper-dir "$work/zookeeper" \
      > "$work/broker.log" 2>&1 &
    echo $! > "$work/pid"
    for _ in $(seq 1 180); do
      if curl -sf http://127.0.0.1:8080/admin/v2/namespaces/public/default > /dev/null; then
        echo "Pulsar broker up at pulsar://127.0.0.1:6650 (log: $work/broker.log)"
        exit 0
      fi
      kill -0 "$(cat "$work/pid")" 2> /dev/null || break
      sleep 1
    done
    echo "Pulsar broker did not start; last lines of $work/broker.log:" >&2
    tail -n 40 "$work/broker.log" >&2
    exit 1
    ;;
  stop)
    if [ -f "$work/pid" ]; then
      kill "$(cat "$work/pid")" 2> /dev/null || true
      for _ in $(seq 1 30); do
        kill -0 "$(cat "$work/pid")" 2> /dev/null || break
        sleep 1
      done
      kill -9 "$(cat "$work/pid")" 2> /dev/null || true
      rm -f "$work/pid"
    fi
    ;;
  test)
    bash "$here/broker.sh" start
    trap 'bash "$here/broker.sh" stop' EXIT
    mvn -B -f "$here/../../pom.xml" test
    ;;
  *)
    echo "usage: $0 start|stop|test" >&2
    exit 2
    ;;
esac
