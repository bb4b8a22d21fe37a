/*
 * Fills a new ObjectStreamClass from a class descriptor in the stream by setting its private
 * fields through reflection. Reads must follow the stream's order: UTF name, long suid, flag byte,
 * short field count, then per field a type code, a name and, for object or array types, a type
 * string. The flag byte sets the write-method, block-data, externalizable, serializable and enum
 * booleans. Field offsets are computed last.
 */
package veltevik;

import static java.io.ObjectStreamConstants.SC_BLOCK_DATA;
import static java.io.ObjectStreamConstants.SC_ENUM;
import static java.io.ObjectStreamConstants.SC_EXTERNALIZABLE;
import static java.io.ObjectStreamConstants.SC_SERIALIZABLE;
import static java.io.ObjectStreamConstants.SC_WRITE_METHOD;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.lang.reflect.Field;

abstract class ClassDescriptorReader{
	static void readDescriptor(ObjectStreamClass _desc, DecryptingObjectInputStream ois) throws IOException{
		final String name = ois.readUTF();
		setField(_desc, "name", name);

		final long suid = ois.readLong();
		Long UID = Long.valueOf(suid);
		setField(_desc, "suid", UID);

		// isProxy is set to false for every descriptor this method reads.
		setField(_desc, "isProxy", false);
		
		final byte flags = ois.readByte();
		setField(_desc, "hasWriteObjectData", ((flags & SC_WRITE_METHOD) != 0));
		setField(_desc, "hasBlockExternalData", ((flags & SC_BLOCK_DATA) != 0));
		
		boolean externalizable = ((flags & SC_EXTERNALIZABLE) != 0);
		setField(_desc, "externalizable", externalizable);
		
		boolean sflag = ((flags & SC_SERIALIZABLE) != 0);
		// A descriptor flagged both externalizable and serializable is rejected before any field
		// entries are read.
		if(externalizable && sflag){
			throw new InvalidClassException(name, "serializable and externalizable flags conflict");
		}
		setField(_desc, "serializable", externalizable || sflag);
		
		boolean isEnum = (flags & SC_ENUM) != 0;
		setField(_desc, "isEnum", isEnum);
		// An enum descriptor must have suid 0 and a field count of 0.
		if(isEnum && suid != 0L){
			throw new InvalidClassException(name, "enum descriptor has non-zero serialVersionUID: " + UID);
		}
		
		// The count is a signed short. A zero or negative count stores NO_FIELDS, and the loop
		// does not run.
		final short count = ois.readShort();
		
		if(isEnum && count != 0){
			throw new InvalidClassException(name, "enum descriptor has non-zero field count: " + count);
		}
		// The array is stored here and filled in place below. Each iteration fetches this same
		// array back by reflection.
		setField(_desc, "fields", count > 0 ? new ObjectStreamField[count] : ObjectStreamClass.NO_FIELDS);
		for(int i = 0; i < count; i++){
			final char tcode = (char) ois.readByte();
			final String fname = ois.readUTF();
			// Primitive fields use the type code itself as their signature, for example 'I' gives
			// "I".
			final String signature = ((tcode == 'L') || (tcode == '[')) ? ois.readTypeString() : Character.valueOf(tcode).toString();
			try{
				final Field fields = ObjectStreamClass.class.getDeclaredField("fields");
				fields.setAccessible(true);
				ObjectStreamField[] fs = (ObjectStreamField[]) fields.get(_desc);
				fs[i] = ObjectStreamAccess.createStreamField(fname, signature, false);
			} catch(final RuntimeException e){
				throw (IOException) new InvalidClassException(name, "invalid descriptor for field "
								+ fname).initCause(e);
			} catch(final Exception e){
				throw new RuntimeException(e);
			}
		}
		// Offsets depend on the complete field array, so they are computed only after every entry
		// is set.
		ObjectStreamAccess.invokeComputeFieldOffsets(_desc);
	}
	
	/**
	 * Looks the field up on the runtime class of desc. Boxed values such as Boolean are unboxed
	 * when the target field is primitive. Any reflection failure is rethrown as RuntimeException.
	 */
	private static void setField(Object desc, String fieldName, Object o){
		try{
			Field fname = desc.getClass().getDeclaredField(fieldName);
			fname.setAccessible(true);
			fname.set(desc, o);
		} catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
}
