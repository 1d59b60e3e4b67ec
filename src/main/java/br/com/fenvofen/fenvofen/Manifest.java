/*
 * Holds the app's own custom permission name as a constant.
 */
package br.com.fenvofen.fenvofen;

public final class Manifest {

    public static final class permission {

        public final static String C2D_MESSAGE = "br.com.fenvofen.fenvofen.permission.C2D_MESSAGE";

    }

}
