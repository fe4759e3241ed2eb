package nstream.adapter.common.ingress;

import swim.structure.Value;

/**
 * Stand-in for the adapter library's content assembler: a value assembler of text content.
 */
public abstract class ContentAssembler extends ValueAssembler<String> {

  public ContentAssembler(Value settings) {
    super(settings);
  }

}
