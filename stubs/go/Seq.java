/*
 * Stand-in for the gomobile runtime's go.Seq, which loads the native library and tracks the Java
 * objects handed to Go. Here there is no native library to load and no Go side to hold references,
 * so loading and reference tracking do nothing.
 */
package go;

public final class Seq {

    /** A Java object that stands for an object living on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {
    }

    /** Forces this class to load; the real runtime loads the native library here. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
