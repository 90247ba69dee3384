/*
 * Maps event properties to database column names, and turns that mapping into a Base64 string of
 * gzipped Java serialization and back. The list of mappings is the serialized state. A transient
 * EnumMap keyed by property is rebuilt from that list by setFieldMappings, both at construction
 * and in readObject after deserialization, and every column-name getter reads from that EnumMap.
 * Lookups return null for a property that has no mapping. fromSerialized accepts data only when
 * every class descriptor passes isPermittedClass and the root object is a FieldMap.
 */
package com.nortetix.fmcaldav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class FieldMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(FieldMap.class.getName());

	/**
	 * Transient, so it is not in the serialized stream; readObject recreates it and fills it from
	 * fieldMappings.
	 */
	private transient EnumMap<EventProperty, FieldMapping> map = new EnumMap<EventProperty, FieldMapping>(EventProperty.class);
	private List<FieldMapping> fieldMappings;
	/**
	 * Set only by the two-argument constructor and read only by getFmVersion; it is serialized
	 * together with the list.
	 */
	private float fmVersion;

	public FieldMap() {

	}

	public FieldMap(List<FieldMapping> fieldMappings, float serverVersion) {
		this.setFieldMappings(fieldMappings);
		this.fmVersion = serverVersion;
	}

	public List<FieldMapping> getFieldMappings() {
		return fieldMappings;
	}

	/**
	 * Each mapping is stored under its property, so a later mapping for the same property replaces
	 * an earlier one. Entries are added without clearing the map, so a property missing from a new
	 * list keeps its previous mapping.
	 */
	public void setFieldMappings(List<FieldMapping> fieldMappings) {
		this.fieldMappings = fieldMappings;

		if (this.map == null) {
			this.map = new EnumMap<EventProperty, FieldMapping>(EventProperty.class);
		}
		for (FieldMapping eachMapping : fieldMappings) {
			map.put(eachMapping.getProperty(), eachMapping);
		}
	}

	public String getDeletedField() {
		return columnNameQuotedForProperty(EventProperty.DELETED);
	}

	public String getDateStartField() {
		return columnNameQuotedForProperty(EventProperty.START_DATE);
	}

	public String getDateEndField() {
		return columnNameQuotedForProperty(EventProperty.END_DATE);
	}

	public String getIcsField() {
		return columnNameQuotedForProperty(EventProperty.ICAL_DATA);
	}

	public String getUUIDColumnNotQuoted() {
		return columnNameNotQuotedForProperty(EventProperty.UUID);
	}

	public String getUUIDColumnQuoted() {
		return columnNameQuotedForProperty(EventProperty.UUID);
	}

	public String getModifiedColumnQuoted() {
		return columnNameQuotedForProperty(EventProperty.MODIFICATION_TIMESTAMP);
	}

	public String getModifiedColumnNotQuoted() {
		return columnNameNotQuotedForProperty(EventProperty.MODIFICATION_TIMESTAMP);
	}

	public String getCreatedColumnQuoted() {
		return columnNameQuotedForProperty(EventProperty.CREATION_TIMESTAMP);
	}

	public String getCreatedColumnNotQuoted() {
		return columnNameNotQuotedForProperty(EventProperty.CREATION_TIMESTAMP);
	}

	public String getIdColumnQuoted() {
		return columnNameQuotedForProperty(EventProperty.PKEVENT);
	}

	public String getIdColumnNotQuoted() {
		FieldMapping mapping = map.get(EventProperty.PKEVENT);
		return mapping == null ? null : mapping.getColumnName();
	}

	/**
	 * Returns null when no mapping exists for the property, rather than throwing; the NotQuoted
	 * variant below behaves the same way.
	 */
	public String columnNameQuotedForProperty(EventProperty eventProperty) {
		FieldMapping mapping = map.get(eventProperty);
		return mapping == null ? null : mapping.getColumnNameQuoted();
	}

	public String columnNameNotQuotedForProperty(EventProperty eventProperty) {
		FieldMapping mapping = map.get(eventProperty);
		return mapping == null ? null : mapping.getColumnName();
	}

	/**
	 * Writes this object, including the mapping list, through gzip, and then Base64-encodes the
	 * compressed bytes.
	 */
	public String toSerialized() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(baos));
		try {
			out.writeObject(this);
		} finally {
			// Closing here finishes the gzip stream; if baos were read before the close, buffered
			// data and the gzip trailer would be missing.
			out.close();
		}
		return new String(Base64.encodeBase64(baos.toByteArray()));
	}

	public static FieldMap fromSerialized(String base64data) throws IOException, ClassNotFoundException {
		// Reverses toSerialized by Base64-decoding and then gunzipping; the overrides below check
		// each class descriptor before that class is loaded.
		InputStream source = new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(base64data.getBytes("UTF-8"))));
		ObjectInputStream in = new ObjectInputStream(source) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isPermittedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in serialized field map");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Any proxy descriptor is rejected outright, whatever interfaces it names.
				throw new InvalidClassException("Proxy classes are not expected in serialized field map");
			}
		};
		try {
			Object result = in.readObject();
			// Rejects a stream whose root is some other permitted type, such as a java.util list,
			// as well as a null root.
			if (!(result instanceof FieldMap)) {
				throw new InvalidClassException(result == null ? "null" : result.getClass().getName(), "Serialized data is not a field map");
			}
			return (FieldMap) result;
		} finally {
			in.close();
		}
	}

	private static boolean isPermittedClass(String name) {
		String className = name;
		if (className.startsWith("[")) {
			while (className.startsWith("[")) {
				className = className.substring(1);
			}
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			} else {
				return className.length() == 1;
			}
		}
		int lastDot = className.lastIndexOf('.');
		String packageName = lastDot < 0 ? "" : className.substring(0, lastDot);
		// If the runtime reports no package for this class, the literal package name is compared
		// instead.
		return packageName.equals(FieldMap.class.getPackage() == null ? "com.nortetix.fmcaldav" : FieldMap.class.getPackage().getName())
				|| packageName.equals("java.util")
				|| packageName.equals("java.lang");
	}

	/**
	 * Runs while a FieldMap is deserialized; the lookup has to be rebuilt because it is transient
	 * and absent from the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (map == null) {
			map = new EnumMap<EventProperty, FieldMapping>(EventProperty.class);
		}
		if (fieldMappings != null) {
			setFieldMappings(fieldMappings);
		}
	}

	/**
	 * Consults the lookup rather than the list, so the result reflects every setFieldMappings call
	 * so far.
	 */
	public boolean isMapped(EventProperty property) {
		return map.containsKey(property);
	}

	public float getFmVersion() {
		return fmVersion;
	}
}
