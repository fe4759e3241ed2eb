package nstream.adapter.common;

/**
 * Stand-in for the adapter library's settings type of a publishing agent; the Pulsar publisher
 * parses none.
 */
public interface AdapterSettings {
}
