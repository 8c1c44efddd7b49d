/*
 * Adds a float value to the base entity with NaN as its empty state: the no-argument constructor,
 * clear(), a null JSON object, a missing or unparsable JSON "value" and a serialized form without
 * a value element all leave it NaN, which isNan() reports. setValue records a number by clearing
 * error to null, and setNumber and reflectJson adjust error after calling it. The nested
 * serializer extends the base descriptor with a float element at index 2 and uses bit 2 of the
 * same bitmask for it.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.internal.NullableSerializerKt;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.FloatSerializer;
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

public class YoNumber extends YoDataEntity {

	public static final Companion Companion = new Companion(null);
	/**
	 * NaN means no number; read it with getValue() or isNan().
	 */
	private float value;

	public YoNumber() {
		this.value = Float.NaN;
	}

	// Used by the serializer; bit 2 of seenFields marks value as read.
	public YoNumber(int seenFields, String error, String source, float value, SerializationConstructorMarker marker) {
		// Bits 0 and 1 are handled by the base constructor.
		super(seenFields, error, source, null);
		if ((seenFields & 4) != 0) {
			this.value = value;
		} else {
			this.value = Float.NaN;
		}
	}

	public static final void write$Self(YoNumber self, CompositeEncoder output, SerialDescriptor serialDesc) {
		Intrinsics.checkParameterIsNotNull(self, "self");
		Intrinsics.checkParameterIsNotNull(output, "output");
		Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
		// Base elements 0 and 1 are written first so element 2 follows them in descriptor order.
		YoDataEntity.write$Self(self, output, serialDesc);
		if (!(self.value == Float.NaN) || output.shouldEncodeElementDefault(serialDesc, 2)) {
			output.encodeFloatElement(serialDesc, 2, self.value);
		}
	}

	public final float getValue() {
		return this.value;
	}

	/**
	 * Any value, NaN included, clears error to null, so isProvided() then returns true.
	 */
	public final void setValue(float value) {
		this.value = value;
		this.error = null;
	}

	@Override
	public void clear() {
		super.clear();
		this.value = Float.NaN;
	}

	public final void setNumber(YoNumber yoNumber) {
		Intrinsics.checkParameterIsNotNull(yoNumber, "p");
		setValue(yoNumber.value);
		// setValue has just cleared error, so this copy must come after it to carry over the other
		// instance's error, including "notProvided".
		this.error = yoNumber.error;
		this.source = yoNumber.source;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			setValue(Float.NaN);
			// setValue(NaN) nulls error, so "notProvided" is put back to match the state the base
			// reflectJson set.
			this.error = "notProvided";
			return;
		}
		String text = JsonUtil.getString(json, "value");
		if (text == null) {
			// Only value is reset here; error keeps whatever the base reflectJson read.
			this.value = Float.NaN;
			return;
		}
		// Text such as "abc" fails to parse and leaves NaN; "1e3" parses to 1000.0.
		try {
			this.value = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			this.value = Float.NaN;
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		// The float is widened to double, so 0.1f is stored as 0.10000000149011612.
		JsonUtil.setDouble(json, "value", (double) this.value);
		return json;
	}

	@Override
	public String toString() {
		// With error null only the number is printed; otherwise ", error  " and the error text
		// follow, for example "NaN, error  notProvided".
		if (this.error == null) {
			return String.valueOf(this.value);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(this.value);
		sb.append(", error  ");
		sb.append(this.error);
		String text = sb.toString();
		Intrinsics.checkExpressionValueIsNotNull((Object) text, "text.toString()");
		return text;
	}

	public final void interpolate(YoNumber yoNumber, float fraction) {
		Intrinsics.checkParameterIsNotNull(yoNumber, "n2");
		float from = this.value;
		float to = yoNumber.value;
		// Blends only when both ends are numbers; if either is NaN, value and error stay as they
		// were. Example: 2.0 to 4.0 at fraction 0.5 gives 3.0.
		if (!Float.isNaN(from) && !Float.isNaN(to)) {
			setValue(from + fraction * (to - from));
			this.error = null;
		}
	}

	public final boolean isNan() {
		return Float.isNaN(this.value);
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Gives callers the serializer singleton for this subclass.
		 */
		public final KSerializer<YoNumber> serializer() {
			return YoNumber.serializer.INSTANCE;
		}
	}

	/**
	 * Serializer for the three-element descriptor below; it decodes the two base elements itself
	 * rather than going through the base serializer.
	 */
	public static final class serializer implements GeneratedSerializer<YoNumber> {

		public static final serializer INSTANCE = new serializer();
		private static final SerialDescriptor serialDescriptor;

		static {
			SerialClassDescImpl classDesc = new SerialClassDescImpl("yo.lib.model.yodata.YoNumber", (GeneratedSerializer<?>) INSTANCE);
			classDesc.addElement("error", true);
			classDesc.addElement("source", true);
			classDesc.addElement("value", true);
			serialDescriptor = classDesc;
		}

		private serializer() {
		}

		@Override
		public YoNumber patch(Decoder decoder, YoNumber old) {
			Intrinsics.checkParameterIsNotNull(decoder, "decoder");
			Intrinsics.checkParameterIsNotNull(old, "old");
			return GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
		}

		@Override
		public KSerializer<?>[] childSerializers() {
			// Element 2 uses the non-nullable float serializer, matching decodeFloatElement in
			// deserialize.
			return new KSerializer[]{NullableSerializerKt.makeNullable(StringSerializer.INSTANCE), NullableSerializerKt.makeNullable(StringSerializer.INSTANCE), FloatSerializer.INSTANCE};
		}

		@Override
		public YoNumber deserialize(Decoder decoder) {
			Intrinsics.checkParameterIsNotNull(decoder, "decoder");
			SerialDescriptor descriptor = getDescriptor();
			CompositeDecoder input = decoder.beginStructure(descriptor);
			String error = null;
			String source = null;
			// When no value element is read, bit 2 stays clear and the constructor uses NaN
			// instead of this 0.0f.
			float value = 0.0f;
			// bit 0: error read, bit 1: source read, bit 2: value read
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
				} else if (index != 0 && index != 1 && index != 2) {
					throw new UnknownFieldException(index);
				}
				if (readAll || index == 0) {
					KSerializer stringSerializer = (KSerializer) StringSerializer.INSTANCE;
					error = (String) ((seenFields & 1) != 0 ? input.updateNullableSerializableElement(descriptor, 0, stringSerializer, error) : input.decodeNullableSerializableElement(descriptor, 0, stringSerializer));
					seenFields |= 1;
				}
				if (readAll || index == 1) {
					KSerializer stringSerializer = (KSerializer) StringSerializer.INSTANCE;
					source = (String) ((seenFields & 2) != 0 ? input.updateNullableSerializableElement(descriptor, 1, stringSerializer, source) : input.decodeNullableSerializableElement(descriptor, 1, stringSerializer));
					seenFields |= 2;
				}
				if (readAll || index == 2) {
					// Unlike the string elements, a repeated value element simply replaces the
					// earlier one.
					value = input.decodeFloatElement(descriptor, 2);
					seenFields |= 4;
				}
				if (readAll) {
					break;
				}
			}
			input.endStructure(descriptor);
			// Example: input with error null and value 5 gives seenFields 5, so source falls back
			// to null and value is 5.0.
			return new YoNumber(seenFields, error, source, value, null);
		}

		@Override
		public SerialDescriptor getDescriptor() {
			return serialDescriptor;
		}

		@Override
		public void serialize(Encoder encoder, YoNumber yoNumber) {
			Intrinsics.checkParameterIsNotNull(encoder, "encoder");
			Intrinsics.checkParameterIsNotNull(yoNumber, "obj");
			SerialDescriptor descriptor = getDescriptor();
			CompositeEncoder output = encoder.beginStructure(descriptor, new KSerializer[0]);
			YoNumber.write$Self(yoNumber, output, descriptor);
			output.endStructure(descriptor);
		}
	}
}
