/*
 * Holds the shared error and source strings of a data item and moves them between a JSON object, a
 * kotlinx.serialization encoder or decoder, and another instance. The string "notProvided" in
 * error is the empty state: the field initializer, clear(), a null JSON object and a serialized
 * form without an error element all restore it, and isProvided() tests for it. The subclasses here
 * call reflectJson, toJson and clear through super first and then handle their own "value". The
 * nested serializer reads elements by index into a bitmask and passes it to the marker
 * constructor, which fills in defaults for anything not read.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.internal.NullableSerializerKt;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoDataEntity {

	public static final Companion Companion = new Companion(null);
	/**
	 * Holds "notProvided" until a value is supplied; null is a separate state, set by the
	 * subclasses' setValue methods, that isProvided() counts as provided.
	 */
	public String error = "notProvided";
	public String source;

	public YoDataEntity() {
	}

	// Used by the serializer; bit 0 of seenFields marks error as read, bit 1 marks source as read.
	public YoDataEntity(int seenFields, String error, String source, SerializationConstructorMarker marker) {
		if ((seenFields & 1) != 0) {
			this.error = error;
		} else {
			// Falls back to the field initializer's default, so an input without an error element
			// reads as not provided.
			this.error = "notProvided";
		}
		if ((seenFields & 2) != 0) {
			this.source = source;
		} else {
			this.source = null;
		}
	}

	/**
	 * Writes error as element 0 and source as element 1, skipping each while it holds its default
	 * ("notProvided" or null) unless the format asks for defaults; YoNumber.write$Self calls this
	 * first so the elements keep descriptor order.
	 */
	public static final void write$Self(YoDataEntity self, CompositeEncoder output, SerialDescriptor serialDesc) {
		Intrinsics.checkParameterIsNotNull(self, "self");
		Intrinsics.checkParameterIsNotNull(output, "output");
		Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
		String str = self.error;
		if (!Intrinsics.areEqual((Object) str, (Object) "notProvided") || output.shouldEncodeElementDefault(serialDesc, 0)) {
			output.encodeNullableSerializableElement(serialDesc, 0, (KSerializer) StringSerializer.INSTANCE, self.error);
		}
		if (self.source != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
			output.encodeNullableSerializableElement(serialDesc, 1, (KSerializer) StringSerializer.INSTANCE, self.source);
		}
	}

	/**
	 * Restores both fields to their initializer defaults; subclasses call this through
	 * super.clear() and then reset their own value.
	 */
	public void clear() {
		this.error = "notProvided";
		this.source = null;
	}

	/**
	 * Copies error and source only; setDate, setNumber and setString in the subclasses copy these
	 * two fields as well as their own value.
	 */
	public final void setDataEntity(YoDataEntity yoDataEntity) {
		Intrinsics.checkParameterIsNotNull(yoDataEntity, "p");
		this.error = yoDataEntity.error;
		this.source = yoDataEntity.source;
	}

	public void reflectJson(JSONObject json) {
		// A null object resets to the same state as clear() instead of reading keys.
		if (json == null) {
			this.error = "notProvided";
			this.source = null;
			return;
		}
		this.error = JsonUtil.getString(json, "error");
		if (this.error == null) {
			this.error = null;
		}
		this.source = JsonUtil.getString(json, "source");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		String str = this.error;
		// A null error writes no error key; source is written whenever it is set.
		if (str != null && !Intrinsics.areEqual((Object) str, (Object) "notProvided")) {
			JsonUtil.setString(json, "error", this.error);
		}
		JsonUtil.setString(json, "source", this.source);
		return json;
	}

	/**
	 * True for any error other than the sentinel, including null after a subclass setValue and any
	 * real error text.
	 */
	public final boolean isProvided() {
		return !Intrinsics.areEqual((Object) this.error, (Object) "notProvided");
	}

	@Override
	public String toString() {
		return "YoDataEntity";
	}

	/**
	 * Singleton serializer whose descriptor lists error and source, both optional, in that order;
	 * the indices 0 and 1 in write$Self and deserialize refer to this order.
	 */
	public static final class serializer implements GeneratedSerializer<YoDataEntity> {

		public static final serializer INSTANCE = new serializer();
		private static final SerialDescriptor serialDescriptor;

		static {
			SerialClassDescImpl classDesc = new SerialClassDescImpl("yo.lib.model.yodata.YoDataEntity", (GeneratedSerializer<?>) INSTANCE);
			classDesc.addElement("error", true);
			classDesc.addElement("source", true);
			serialDescriptor = classDesc;
		}

		private serializer() {
		}

		@Override
		public YoDataEntity patch(Decoder decoder, YoDataEntity old) {
			Intrinsics.checkParameterIsNotNull(decoder, "decoder");
			Intrinsics.checkParameterIsNotNull(old, "old");
			return GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
		}

		@Override
		public KSerializer<?>[] childSerializers() {
			// One nullable string serializer per descriptor element, in the same order.
			return new KSerializer[]{NullableSerializerKt.makeNullable(StringSerializer.INSTANCE), NullableSerializerKt.makeNullable(StringSerializer.INSTANCE)};
		}

		@Override
		public YoDataEntity deserialize(Decoder decoder) {
			Intrinsics.checkParameterIsNotNull(decoder, "decoder");
			SerialDescriptor descriptor = getDescriptor();
			CompositeDecoder input = decoder.beginStructure(descriptor);
			String error = null;
			String source = null;
			// bit 0: error read, bit 1: source read
			int seenFields = 0;
			boolean readAll = false;
			while (true) {
				int index = input.decodeElementIndex(descriptor);
				// -1: no more elements, -2: all elements follow in declaration order
				if (index == -1) {
					break;
				}
				if (index == -2) {
					readAll = true;
				} else if (index != 0 && index != 1) {
					throw new UnknownFieldException(index);
				}
				if (readAll || index == 0) {
					KSerializer stringSerializer = (KSerializer) StringSerializer.INSTANCE;
					// If the element appears a second time, the earlier value is passed to update
					// instead of decoding afresh; the bit records that the first copy was seen.
					error = (String) ((seenFields & 1) != 0 ? input.updateNullableSerializableElement(descriptor, 0, stringSerializer, error) : input.decodeNullableSerializableElement(descriptor, 0, stringSerializer));
					seenFields |= 1;
				}
				if (readAll || index == 1) {
					KSerializer stringSerializer = (KSerializer) StringSerializer.INSTANCE;
					source = (String) ((seenFields & 2) != 0 ? input.updateNullableSerializableElement(descriptor, 1, stringSerializer, source) : input.decodeNullableSerializableElement(descriptor, 1, stringSerializer));
					seenFields |= 2;
				}
				if (readAll) {
					break;
				}
			}
			input.endStructure(descriptor);
			// Example: input with only source "x" leaves seenFields at 2, so the constructor keeps
			// source "x" and gives error "notProvided".
			return new YoDataEntity(seenFields, error, source, null);
		}

		@Override
		public SerialDescriptor getDescriptor() {
			return serialDescriptor;
		}

		@Override
		public void serialize(Encoder encoder, YoDataEntity yoDataEntity) {
			Intrinsics.checkParameterIsNotNull(encoder, "encoder");
			Intrinsics.checkParameterIsNotNull(yoDataEntity, "obj");
			SerialDescriptor descriptor = getDescriptor();
			// Opens the structure, lets write$Self emit the elements, then closes it; endStructure
			// has to follow the element writes.
			CompositeEncoder output = encoder.beginStructure(descriptor, new KSerializer[0]);
			YoDataEntity.write$Self(yoDataEntity, output, descriptor);
			output.endStructure(descriptor);
		}
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Returns the singleton so callers reach this serializer through YoDataEntity.Companion.
		 */
		public final KSerializer<YoDataEntity> serializer() {
			return YoDataEntity.serializer.INSTANCE;
		}
	}
}
