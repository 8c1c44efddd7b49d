package yo.lib.model.yodata;

import g.f.b.g_2;
import g.f.b.i_2;
import g.f.b.k_2;

import kotlinx.b.a.ao;
import kotlinx.b.a.as;
import kotlinx.b.a.aw;
import kotlinx.b.a.p;
import kotlinx.b.a.q;
import kotlinx.b.ad;
import kotlinx.b.b_2;
import kotlinx.b.c_2;
import kotlinx.b.e_2;
import kotlinx.b.j_2;
import kotlinx.b.l_2;
import kotlinx.b.s;
import kotlinx.b.u;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * value uses one default everywhere: in both constructors, in clear, and when reflectJson finds no
 * usable number.
 */
public class YoNumber extends YoDataEntity {

	public static final Companion Companion = new Companion(null);
	private float value;

	public YoNumber() {
		this.value = (float) i_2.a.a();
	}

	// Used by the serializer; bit 2 of seenFields marks value as read.
	public YoNumber(int seenFields, String error, String source, float value, u marker) {
		// The parent handles bits 0 and 1, and bit 2 is checked here.
		super(seenFields, error, source, null);
		if ((seenFields & 4) != 0) {
			this.value = value;
		} else {
			this.value = (float) i_2.a.a();
		}
	}

	public static final void write$Self(YoNumber self, c_2 output, s serialDesc) {
		k_2.b(self, "self");
		k_2.b(output, "output");
		k_2.b(serialDesc, "serialDesc");
		// Parent fields go first, then value at index 2, matching the descriptor order.
		YoDataEntity.write$Self(self, output, serialDesc);
		if (!(self.value == ((float) i_2.a.a())) || output.a(serialDesc, 2)) {
			output.a(serialDesc, 2, self.value);
		}
	}

	public final float getValue() {
		return this.value;
	}

	public final void setValue(float value) {
		this.value = value;
		this.error = (String) null;
	}

	@Override
	public void clear() {
		super.clear();
		this.value = (float) i_2.a.a();
	}

	public final void setNumber(YoNumber yoNumber) {
		k_2.b(yoNumber, "p");
		// setValue nulls error, so error must be copied after it or it would stay null.
		setValue(yoNumber.value);
		this.error = yoNumber.error;
		this.source = yoNumber.source;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			// setValue nulls error as a side effect, so the marker is restored on the next line.
			setValue((float) i_2.a.a());
			this.error = "notProvided";
			return;
		}
		String text = JsonUtil.getString(json, "value");
		// A json without "value" keeps the error read by the parent and only resets value.
		if (text == null) {
			this.value = (float) i_2.a.a();
			return;
		}
		// Unparseable text such as "abc" falls back to the default instead of throwing.
		try {
			this.value = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			this.value = (float) i_2.a.a();
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.setDouble(json, "value", (double) this.value);
		return json;
	}

	@Override
	public String toString() {
		// For example, 1.5 with a null error gives "1.5", and with error "x" it gives "1.5, error
		// x", with two spaces.
		if (this.error == null) {
			return String.valueOf(this.value);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(this.value);
		sb.append(", error  ");
		sb.append(this.error);
		String text = sb.toString();
		k_2.a((Object) text, "text.toString()");
		return text;
	}

	/**
	 * Linear blend: from 10 to 20 at fraction 0.25 gives 12.5. A fraction outside 0..1
	 * extrapolates. If either side is NaN, value and error stay untouched.
	 */
	public final void interpolate(YoNumber yoNumber, float fraction) {
		k_2.b(yoNumber, "n2");
		float from = this.value;
		float to = yoNumber.value;
		if (!Float.isNaN(from) && !Float.isNaN(to)) {
			setValue(from + fraction * (to - from));
			this.error = (String) null;
		}
	}

	public final boolean isNan() {
		return Float.isNaN(this.value);
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(g_2 marker) {
			this();
		}

		public final l_2<YoNumber> serializer() {
			return YoNumber.serializer.INSTANCE;
		}
	}

	public static final class serializer implements q<YoNumber> {

		public static final serializer INSTANCE = new serializer();
		private static final s serialDescriptor;

		static {
			as classDesc = new as("yo.lib.model.yodata.YoNumber", (q<?>) INSTANCE);
			classDesc.a("error", true);
			classDesc.a("source", true);
			// value is index 2, after the parent's two elements.
			classDesc.a("value", true);
			serialDescriptor = classDesc;
		}

		private serializer() {
		}

		@Override
		public YoNumber patch(e_2 decoder, YoNumber old) {
			k_2.b(decoder, "decoder");
			k_2.b(old, "old");
			return q.a_2.a(this, decoder, old);
		}

		@Override
		public l_2<?>[] childSerializers() {
			// Entry order matches indices 0, 1 and 2.
			return new l_2[]{ao.b(aw.a), ao.b(aw.a), p.a};
		}

		@Override
		public YoNumber deserialize(e_2 decoder) {
			k_2.b(decoder, "decoder");
			s descriptor = getDescriptor();
			b_2 input = decoder.a(descriptor);
			String error = null;
			String source = null;
			float value = 0.0f;
			// bit 0: error read, bit 1: source read, bit 2: value read
			int seenFields = 0;
			boolean readAll = false;
			while (true) {
				int index = input.b(descriptor);
				// -1: no more elements, -2: all elements follow in declaration order
				if (index == -1) {
					break;
				}
				if (index == -2) {
					readAll = true;
				} else if (index != 0 && index != 1 && index != 2) {
					throw new ad(index);
				}
				if (readAll || index == 0) {
					l_2 stringSerializer = (l_2) aw.a;
					error = (String) ((seenFields & 1) != 0 ? input.b(descriptor, 0, stringSerializer, error) : input.b(descriptor, 0, stringSerializer));
					seenFields |= 1;
				}
				if (readAll || index == 1) {
					l_2 stringSerializer = (l_2) aw.a;
					source = (String) ((seenFields & 2) != 0 ? input.b(descriptor, 1, stringSerializer, source) : input.b(descriptor, 1, stringSerializer));
					seenFields |= 2;
				}
				// value is a primitive, so a repeated index simply overwrites it.
				if (readAll || index == 2) {
					value = input.b(descriptor, 2);
					seenFields |= 4;
				}
				if (readAll) {
					break;
				}
			}
			input.a(descriptor);
			// Without bit 2, the constructor ignores the local 0.0f and uses its default.
			return new YoNumber(seenFields, error, source, value, null);
		}

		@Override
		public s getDescriptor() {
			return serialDescriptor;
		}

		@Override
		public void serialize(j_2 encoder, YoNumber yoNumber) {
			k_2.b(encoder, "encoder");
			k_2.b(yoNumber, "obj");
			s descriptor = getDescriptor();
			c_2 output = encoder.a(descriptor, new l_2[0]);
			YoNumber.write$Self(yoNumber, output, descriptor);
			output.a(descriptor);
		}
	}
}
