/*
 * The list node of the S-expression tree: an ordered, changeable sequence of child expressions
 * that can be read and replaced by index. The parser appends children in input order, and the
 * writer reads them back by index. Equality compares children pairwise, with an optional wildcard
 * that lets the token "?" stand for a whole list.
 */
package de.milaro.core.sexpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Struct extends SExpression implements Iterable<SExpression> {
  private ArrayList<SExpression> expressionlist = new ArrayList<SExpression>();


  public Struct() {
  }


  public Struct(List<SExpression> exps) {
    for (SExpression exp : exps) {
      add(exp);
    }
  }


  public Struct(SExpression... exps) {
    for (SExpression exp : exps) {
      add(exp);
    }
  }


  public void add(SExpression exp) {
    expressionlist.add(exp);
  }


  public int getNumberOfSubExpressions() {
    return expressionlist.size();
  }


  public SExpression getSubExpression(int index) {
    return expressionlist.get(index);
  }


  public void setSubExpression(int index, SExpression exp) {
    expressionlist.set(index, exp);
  }


  @Override
  public Type getType() {
    return SExpression.Type.Struct;
  }


  /**
   * Always returns a new Struct built from each child's own unwrapped result. The deepCopy flag is
   * passed on to each child.
   */
  @Override
  public SExpression unwrapBase64Container(boolean deepCopy) {
    Struct ret = new Struct();
    for (int i = 0; i < expressionlist.size(); i++) {
      ret.add(expressionlist.get(i).unwrapBase64Container(deepCopy));
    }
    return ret;
  }


  /**
   * Sums the child hashes, so reordered children give the same hash. Such lists still compare
   * unequal.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    for (SExpression exp : expressionlist) {
      hash += exp.hashCode();
    }
    return hash;
  }


  @Override
  protected boolean equals(SExpression e, boolean wildcards) {
    // With wildcards on, a token "?" on the other side matches this list whatever it contains. The
    // same flag is passed to each child comparison, so "?" matches a subtree at any depth of e.
    if ((wildcards) && (e.getType() == SExpression.Type.Atom)
        && (((Atom) e).getEncoding() == Atom.Encoding.Token) && (((Atom) e).equalsUTF8String("?")))
      return true;
    if ((e.getType() != SExpression.Type.Struct)
        || (((Struct) e).getNumberOfSubExpressions() != getNumberOfSubExpressions()))
      return false;
    for (int i = 0; i < getNumberOfSubExpressions(); i++) {
      if (!getSubExpression(i).equals(((Struct) e).getSubExpression(i), wildcards))
        return false;
    }
    return true;
  }


  @Override
  public Iterator<SExpression> iterator() {
    return expressionlist.iterator();
  }
}
