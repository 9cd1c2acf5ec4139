// Stand-in for the outside library lib.common.util.arrays (no registry here serves it): only the
// member that PageDatabase.loadImage calls.
package lib.common.util.arrays;

public final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * Returns a new array holding first followed by second; a null part counts as empty.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
