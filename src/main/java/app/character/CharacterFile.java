package app.character;

public class CharacterFile {
    private byte[] data;
    private String name;

    /**
     * The input array is cloned, so later caller changes don't show here; getData returns the
     * internal copy itself. Null is kept as null.
     */
    public CharacterFile(String str, byte[] bArr) {
        this.name = str;
        if (bArr != null) {
            this.data = bArr.clone();
        } else {
            this.data = null;
        }
    }

    public byte[] getData() {
        return this.data;
    }

    public String getName() {
        return this.name;
    }
}
