/*
 * Declares an empty class in this package with no members.
 */
package cn.galrirel.security.sm;

public class Test {
}
