/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package co.velroria.velroria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.velroria.velroria.permission.C2D_MESSAGE";
    }
}
