package com.watchmark.common.expressions;

import java.util.List;

/** Stand-in for an expression node. */
public class WmExpNode {

  private final List children;

  public WmExpNode(List children) {
    this.children = children;
  }

  public List getChildren() {
    return children;
  }
}
