/*
 * Builds, encodes and parses single DER tag-length-value nodes, each holding one tag and its raw
 * content bytes. The static creators make bit strings (tag 3), octet strings (tag 4) and empty
 * sequences (tag 48), and appendBytes returns a new node with more content. encode writes tag,
 * length and content, and the stream constructor reads one node back. getChildren parses a
 * sequence's content as consecutive nodes, and the content getters unwrap bit and octet strings,
 * giving an empty array for any other tag.
 */
package crypto;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DerNode {
    public final int tag;
    /**
     * Content only, without tag or length bytes; nodes are not changed once built, since
     * appendBytes returns a new node.
     */
    private final byte[] value;

    private DerNode(int tag, @NonNull byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    @NonNull
    public static DerNode createBitString(@NonNull byte[] value) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            bao.write(0);
            bao.write(value);
        } catch (Exception ex) {
        }
        return new DerNode(3, bao.toByteArray()); //leading unused-bits byte of a bit string
    }

    @NonNull
    public static DerNode createEmpty() {
        return new DerNode(48, new byte[]{}); //an empty SEQUENCE
    }

    @NonNull
    public static DerNode createOctetString(@NonNull byte[] value) {
        return new DerNode(4, value);
    }

    /**
     * The bytes are added raw, so to fill a sequence they must already be encoded nodes, such as
     * another node's encode() output.
     */
    public DerNode appendBytes(@NonNull byte[] bytes) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            bao.write(this.value);
            bao.write(bytes);
        } catch (Exception ex) {
        }
        return new DerNode(this.tag, bao.toByteArray());
    }

    @NonNull
    public byte[] getBitStringContent() {
        if (this.tag != 3) return new byte[]{};
        return Arrays.copyOfRange(this.value, 1, this.value.length); //skip the leading unused-bits byte of the bit string
    }

    @NonNull
    public byte[] encode() {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            bao.write(this.tag);
            // Long form: one byte of 128 plus the count of length bytes, then the length
            // big-endian. For length 300, pos 256 <= 300 makes bytes 2 and pos 65536, so 130 is
            // written; then pos 256 writes 300/256 = 1, leaving 44, and pos 1 writes 44.
            if (this.value.length >= 128) {
                int bytes = 1;
                int pos = 256;
                while (pos <= this.value.length) {
                    bytes++;
                    pos *= 256;
                }
                int tmp = this.value.length;
                bao.write(bytes + 128);
                pos /= 256;
                while (pos > 0) {
                    bao.write(tmp / pos);
                    tmp %= pos;
                    pos /= 256;
                }
            } else {
                bao.write(this.value.length); //assume length < 128
            }
            bao.write(this.value);

        } catch (Exception ex) {
        }
        return bao.toByteArray();
    }

    @NonNull
    public byte[] getOctetStringContent() {
        if (this.tag != 4) return new byte[]{};
        return Arrays.copyOfRange(this.value, 0, this.value.length);
    }

    @NonNull
    public ArrayList<DerNode> getChildren() {
        ArrayList<DerNode> list = new ArrayList<>();
        // Only sequences have children; each loop step parses one node from the shared stream,
        // using up its tag, length and content, until no bytes remain.
        if (this.tag != 48) return list;
        ByteArrayInputStream bai = new ByteArrayInputStream(this.value);
        while (bai.available() > 0) {
            list.add(new DerNode(bai));
        }
        return list;
    }

    /**
     * Parses only the first node in data; any bytes after it are ignored.
     */
    public DerNode(@NonNull byte []data) {
        this(new ByteArrayInputStream(data));
    }

    /**
     * Reads a tag byte, then a length byte whose set top bit means its low 7 bits count the
     * big-endian length bytes that follow (0x82 0x01 0x2c gives 300). Lengths above 1000000 become
     * 0, giving empty content, and any exception leaves the content empty; a stream already at its
     * end reads tag -1.
     */
    public DerNode(@NonNull InputStream data) {
        byte[] value = new byte[0];
        int tag = -1;
        try {
            tag = data.read();
            int size = data.read();
            if ((size & 0x80) != 0) {
                int bytes = size & 0x7f;
                size = 0;
                for (int i = 0; i < bytes; i++) {
                    size = (size * 256) + data.read();
                }
            }
            if (size > 1000000) size = 0;
            value = new byte[size];
            data.read(value);
        } catch (Exception e) {
        }
        this.tag = tag;
        this.value = value;
    }


}
