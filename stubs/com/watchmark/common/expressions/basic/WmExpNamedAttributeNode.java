package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;

import java.util.Collections;

/** Stand-in for an expression node that references a field; it has no children. */
public class WmExpNamedAttributeNode extends WmExpNode {

  private final WmField attribute;

  public WmExpNamedAttributeNode(WmField attribute) {
    super(Collections.EMPTY_LIST);
    this.attribute = attribute;
  }

  public WmField getAttribute() {
    return attribute;
  }
}
