package com.watchmark.common.expressions;

import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a calculated field. Its expression is parsed from the source when first asked for:
 * each reference in braces becomes a named attribute node; {&NAME} is the dictionary's field NAME,
 * {NAME} the field added to the entity under NAME, else the dictionary's.
 */
public class WmCalcField extends WmField {

  private static final Pattern REFERENCE = Pattern.compile("\\{(&?)([^}]*)\\}");

  private final String source;
  private final int vendor;
  private int fieldId;
  private WmExpNode expression;

  public WmCalcField(String name, WmEntity entity, String source, AggregationType aggregationType, int vendor) {
    super(name, entity, aggregationType);
    this.source = source;
    this.vendor = vendor;
  }

  public String getSource() {
    return source;
  }

  public int getVendor() {
    return vendor;
  }

  public int getFieldId() {
    return fieldId;
  }

  public void setFieldId(int fieldId) {
    this.fieldId = fieldId;
  }

  /** One reference is that node; any other source is a node whose children are its references. */
  public WmExpNode getExpression() {
    if (expression == null) {
      List references = new ArrayList();
      Matcher m = REFERENCE.matcher(source);
      while (m.find()) {
        references.add(new WmExpNamedAttributeNode(entity.resolve(m.group(2), m.group(1).length() > 0)));
      }
      expression = REFERENCE.matcher(source.trim()).matches()
          ? (WmExpNode) references.get(0) : new WmExpNode(references);
    }
    return expression;
  }
}
