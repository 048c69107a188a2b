/*
 * Adds optional display tweaks through the ClassFile API, each enabled by a system property and
 * bound to one class. install registers the transformer, which rewrites the body of only the
 * selected method, or of every method for the title class. It can cap the frame limit while the
 * window is inactive, clear one flag bit in a window-creation argument, replace the standard icon
 * list with a single file, and append the brand to the version name on the title screen.
 */
import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_String;
import static java.lang.constant.ConstantDescs.CD_boolean;
import static java.lang.constant.ConstantDescs.CD_int;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public final class CloudDisplay implements ClassFileTransformer {
	public static void install(Instrumentation instrumentation) {
		instrumentation.addTransformer(new CloudDisplay());
	}

	/** Cap the framerate at 30 while the window is inactive. */
	public static int limit(int value, boolean active) {
		// limit(144, false) gives 30 and limit(20, false) gives 20; an active window gets the
		// value unchanged.
		return active ? value : Math.min(30, value);
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> cls, ProtectionDomain domain,
		byte[] bytes) {
		boolean limit = Boolean.getBoolean("cloud.backgroundCap")
			&& "com/mojang/blaze3d/platform/FramerateLimitTracker".equals(className);
		boolean dpi = Boolean.getBoolean("cloud.lowDpi") && "com/mojang/blaze3d/platform/Window".equals(className);
		String icon = System.getProperty("cloud.windowIcon");
		boolean iconSet = icon != null && "com/mojang/blaze3d/platform/IconSet".equals(className);
		boolean title = "net/minecraft/client/gui/screens/TitleScreen".equals(className);
		// Returning null leaves every other class untouched.
		if (!limit && !dpi && !iconSet && !title) {
			return null;
		}
		ClassFile classFile = ClassFile.of();
		ClassDesc minecraft = ClassDesc.of("net.minecraft.client.Minecraft");
		return classFile.transformClass(classFile.parse(bytes),
			ClassTransform.transformingMethodBodies(
				method -> title || method.methodName().equalsString(limit ? "getFramerateLimit"
					: iconSet ? "getStandardIcons" : "createWindow"),
				(builder, element) -> {
					// Inserted before the int return: the value already on the stack becomes the
					// first argument of limit, the window-active flag the second, and limit's
					// result is what gets returned.
					if (limit && element instanceof ReturnInstruction code
						&& code.opcode() == Opcode.IRETURN) {
						builder.invokestatic(minecraft, "getInstance", MethodTypeDesc.of(minecraft))
							.invokevirtual(minecraft, "isWindowActive", MethodTypeDesc.of(CD_boolean))
							.invokestatic(ClassDesc.of("CloudDisplay"), "limit",
								MethodTypeDesc.of(CD_int, CD_int, CD_boolean));
					}
					if (dpi && element instanceof InvokeInstruction call
						&& call.name().equalsString("createWindow")
						&& call.type().equalsString("(Ljava/lang/String;IIJ)J")) {
						// Runs before the call, so the long argument on top of the stack is ANDed
						// with -8193, which clears only the bit with value 8192.
						builder.ldc(-8193L).land();
					}
					if (iconSet && element instanceof ReturnInstruction icons
						&& icons.opcode() == Opcode.ARETURN) {
						ClassDesc path = ClassDesc.of("java.nio.file.Path");
						ClassDesc supplier = ClassDesc.of("net.minecraft.server.packs.resources.IoSupplier");
						ClassDesc list = ClassDesc.of("java.util.List");
						// The original list is popped and replaced by a one-element list holding
						// an IoSupplier for Path.of(icon) with an empty varargs array; the true
						// flags mark Path, IoSupplier and List as interface owners.
						builder.pop().ldc(icon).iconst_0().anewarray(CD_String)
							.invokestatic(path, "of",
								MethodTypeDesc.of(path, CD_String, CD_String.arrayType()), true)
							.invokestatic(supplier, "create", MethodTypeDesc.of(supplier, path), true)
							.invokestatic(list, "of", MethodTypeDesc.of(list, CD_Object), true);
					}
					// Insertions above land before the original instruction; the one below follows
					// it.
					builder.with(element);
					if (title && element instanceof InvokeInstruction version
						&& version.owner().asInternalName().equals("net/minecraft/WorldVersion")
						&& version.name().equalsString("name")
						&& version.type().equalsString("()Ljava/lang/String;")) {
						// Appends to the version String the call just left on the stack; the brand
						// comes from the cloud.brand property, not from the agent argument.
						builder.ldc(" \u00b7 " + System.getProperty("cloud.brand", "Cloud Client"))
							.invokevirtual(CD_String, "concat",
								MethodTypeDesc.of(CD_String, CD_String));
					}
				}));
	}
}
