/*
 * Holds one custom permission name, exposed as a string constant in a nested permission class.
 */
package cn.fenretor.ifans;

public final class Manifest {
  public static final class permission {
    public static final String ifans="getui.permission.GetuiService.cn.incorner.ifans";
  }
}
