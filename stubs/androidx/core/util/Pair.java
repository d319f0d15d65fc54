// Stand-in for androidx.core.util.Pair (androidx.core is not served as a jar): a pair of values.
package androidx.core.util;

/**
 * Unlike androidx's Pair, this stub has no equals or hashCode, so two pairs compare by identity.
 */
public class Pair<F, S> {

  public final F first;
  public final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }
}
