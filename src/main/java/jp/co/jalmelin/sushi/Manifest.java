/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.jalmelin.sushi;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "jp.co.jalmelin.sushi.permission.C2D_MESSAGE";

    }
}
