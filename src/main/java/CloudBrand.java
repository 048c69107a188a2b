/*
 * Runs as a Java agent that makes two client classes return a brand string from one no-argument
 * String method each, rewriting their class bytes by hand. premain first loads CloudDisplay by
 * name, and only when the cloud.javaMajor property is 25 or more, then registers this transformer.
 * transform picks the method name from the class, and replace copies the class file field by
 * field. It appends a Utf8 constant and a String constant for the brand, then swaps the matching
 * method's Code attribute for a four-byte body that loads that constant and returns it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

public final class CloudBrand implements ClassFileTransformer {
	private final String brand;

	private CloudBrand(String brand) {
		this.brand = brand;
	}

	/** Set the brand and, on Java 25 or newer, wire in CloudDisplay's hooks. */
	public static void premain(String brand, Instrumentation instrumentation) {
		// The version comes from a system property with a default of 8, not from the running JVM,
		// so CloudDisplay is only loaded when the launcher sets it to 25 or more.
		if (Integer.getInteger("cloud.javaMajor", 8) >= 25) {
			try {
				Class.forName("CloudDisplay").getMethod("install", Instrumentation.class).invoke(null, instrumentation);
			} catch (ReflectiveOperationException e) {
				System.err.println("Cloud display settings unavailable");
			}
		}
		// A missing agent argument arrives as null and falls back to the default brand.
		instrumentation.addTransformer(new CloudBrand(brand == null ? "Cloud Client" : brand));
	}

	/** Rewrite only the vanilla branding methods. */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> cls, ProtectionDomain domain,
		byte[] bytes) {
		boolean windowTitle = "net/minecraft/client/Minecraft".equals(className);
		if (!windowTitle && !"net/minecraft/client/ClientBrandRetriever".equals(className)) {
			return null;
		}
		try {
			// A null return from a transformer leaves the class unchanged, so a malformed or
			// unknown pool entry skips branding without failing the class load.
			return replace(bytes, windowTitle ? "createTitle" : "getClientModName");
		} catch (IOException e) {
			System.err.println("Cloud branding unavailable for " + className);
			return null;
		}
	}

	/** Append the brand constant and make the target method return it. */
	private byte[] replace(byte[] bytes, String name) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length + 128);
		DataOutputStream out = new DataOutputStream(buffer);

		// Magic (4 bytes) plus minor and major version (2 each) are copied as one long.
		out.writeLong(in.readLong());
		int count = in.readUnsignedShort();
		// Two entries are appended, and the new count must still fit in an unsigned short, so
		// 65533 + 2 = 65535 is the largest allowed.
		if (count > 65533) {
			return null;
		}

		// Indexed by constant pool index, and only Utf8 slots are filled; slot 0 and every other
		// kind stay null, so name lookups against them fail.
		String text[] = new String[count];
		out.writeShort(count + 2);
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			switch (tag) {
				case 1 -> {
					text[i] = in.readUTF();
					out.writeUTF(text[i]);
				}
				case 3, 4, 9, 10, 11, 12, 17, 18 -> out.writeInt(in.readInt());
				case 5, 6 -> {
					out.writeLong(in.readLong());
					// Long and double entries take two pool slots, so the index skips the unused
					// one.
					i++;
				}
				case 7, 8, 16, 19, 20 -> out.writeShort(in.readUnsignedShort());
				case 15 -> {
					out.writeByte(in.readUnsignedByte());
					out.writeShort(in.readUnsignedShort());
				}
				default -> throw new IOException("Unknown constant");
			}
		}

		// The brand becomes Utf8 entry #count and the String entry #count+1 points at it; with
		// count 100 they are #100 and #101, and the pool count written earlier is 102.
		out.writeByte(1);
		out.writeUTF(brand);
		out.writeByte(8);
		out.writeShort(count);

		// Access flags, this_class and super_class are 2 bytes each.
		copy(in, out, 6);
		int interfaces = in.readUnsignedShort();
		out.writeShort(interfaces);
		copy(in, out, interfaces * 2);

		// Pass 0 copies fields and pass 1 copies methods, which share the same layout; only pass 1
		// can match a target.
		for (int i = 0, members, attributes, length; i < 2; i++)
			for (members = in.readUnsignedShort(), out.writeShort(members); members-- > 0;) {
				int access = in.readUnsignedShort();
				int memberName = in.readUnsignedShort();
				int memberType = in.readUnsignedShort();
				out.writeShort(access);
				out.writeShort(memberName);
				out.writeShort(memberType);
				boolean target = i == 1 && name.equals(text[memberName]) && "()Ljava/lang/String;".equals(text[memberType]);
				for (attributes = in.readUnsignedShort(), out.writeShort(attributes); attributes-- > 0;) {
					int attribute = in.readUnsignedShort();
					length = in.readInt();
					out.writeShort(attribute);
					if (target && "Code".equals(text[attribute])) {
						// The old Code body is read and dropped, including its exception table and
						// stack map, which the straight-line replacement does not need.
						copy(in, null, length);
						// ldc_w <brand string>; areturn
						out.writeInt(16);
						out.writeShort(1);
						// An instance method needs one local slot for its receiver.
						out.writeShort((access & Modifier.STATIC) == 0 ? 1 : 0);
						out.writeInt(4);
						// Opcode 19 with the two-byte index count+1 loads the appended String, and
						// opcode 176 returns it.
						out.writeByte(19);
						out.writeShort(count + 1);
						out.writeByte(176);
						out.writeShort(0);
						out.writeShort(0);
					} else {
						out.writeInt(length);
						copy(in, out, length);
					}
				}
			}
		// available() on a byte array stream is the exact number of bytes left, so the trailing
		// class attributes are copied unchanged.
		copy(in, out, in.available());
		return buffer.toByteArray();
	}

	/** Copy bytes exactly and reject truncated classes. */
	private static void copy(DataInputStream in, DataOutputStream out, int size) throws IOException {
		// A length read with readInt can be negative when its top bit is set, and a length past
		// the remaining bytes means a truncated class; both end as EOFException. A null out reads
		// the bytes and discards them.
		if (size < 0 || size > in.available()) {
			throw new EOFException();
		}
		byte data[] = new byte[size];
		in.readFully(data);
		if (out != null) {
			out.write(data);
		}
	}
}
