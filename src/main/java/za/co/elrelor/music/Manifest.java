/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package za.co.elrelor.music;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "za.co.elrelor.music.permission.C2D_MESSAGE";
    }
}
