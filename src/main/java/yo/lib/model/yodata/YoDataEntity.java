package yo.lib.model.yodata;

import g.f.b.g_2;
import g.f.b.k_2;

import kotlinx.b.a.ao;
import kotlinx.b.a.as;
import kotlinx.b.a.aw;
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
 * Base of the value wrappers. error starts as "notProvided". The subclasses' setValue sets error
 * to null, and their toString prints error only when it is non-null.
 */
public class YoDataEntity {

	public static final Companion Companion = new Companion(null);
	public String error = "notProvided";
	public String source;

	public YoDataEntity() {
	}

	// Used by the serializer; bit 0 of seenFields marks error as read, bit 1 marks source as read.
	public YoDataEntity(int seenFields, String error, String source, u marker) {
		if ((seenFields & 1) != 0) {
			this.error = error;
		} else {
			// A field absent from the serialized input keeps the same default that the no-arg
			// constructor gives.
			this.error = "notProvided";
		}
		if ((seenFields & 2) != 0) {
			this.source = source;
		} else {
			this.source = (String) null;
		}
	}

	/**
	 * The element indices 0 and 1 used here must match the order in which names are added to the
	 * descriptor in serializer.
	 */
	public static final void write$Self(YoDataEntity self, c_2 output, s serialDesc) {
		k_2.b(self, "self");
		k_2.b(output, "output");
		k_2.b(serialDesc, "serialDesc");
		String str = self.error;
		if (!k_2.a((Object) str, (Object) "notProvided") || output.a(serialDesc, 0)) {
			output.b(serialDesc, 0, (l_2) aw.a, self.error);
		}
		if (self.source != null || output.a(serialDesc, 1)) {
			output.b(serialDesc, 1, (l_2) aw.a, self.source);
		}
	}

	public void clear() {
		this.error = "notProvided";
		this.source = (String) null;
	}

	public final void setDataEntity(YoDataEntity yoDataEntity) {
		k_2.b(yoDataEntity, "p");
		this.error = yoDataEntity.error;
		this.source = yoDataEntity.source;
	}

	/**
	 * A null json resets to the cleared state. Otherwise both fields are replaced from json, so
	 * earlier values do not carry over.
	 */
	public void reflectJson(JSONObject json) {
		if (json == null) {
			this.error = "notProvided";
			this.source = (String) null;
			return;
		}
		this.error = JsonUtil.getString(json, "error");
		if (this.error == null) {
			this.error = (String) null;
		}
		this.source = JsonUtil.getString(json, "source");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		String str = this.error;
		// error and source are written together. A null error writes neither key, so source is
		// never emitted on its own.
		if (str != null && !k_2.a((Object) str, (Object) "notProvided")) {
			JsonUtil.setString(json, "error", this.error);
			JsonUtil.setString(json, "source", this.source);
		}
		return json;
	}

	public final boolean isProvided() {
		return !k_2.a((Object) this.error, (Object) "notProvided");
	}

	@Override
	public String toString() {
		return "YoDataEntity";
	}

	public static final class serializer implements q<YoDataEntity> {

		public static final serializer INSTANCE = new serializer();
		private static final s serialDescriptor;

		static {
			as classDesc = new as("yo.lib.model.yodata.YoDataEntity", (q<?>) INSTANCE);
			// Declaration order sets the indices: error is 0 and source is 1, as used by
			// write$Self and deserialize.
			classDesc.a("error", true);
			classDesc.a("source", true);
			serialDescriptor = classDesc;
		}

		private serializer() {
		}

		@Override
		public YoDataEntity patch(e_2 decoder, YoDataEntity old) {
			k_2.b(decoder, "decoder");
			k_2.b(old, "old");
			return q.a_2.a(this, decoder, old);
		}

		@Override
		public l_2<?>[] childSerializers() {
			// One entry per element, in descriptor index order.
			return new l_2[]{ao.b(aw.a), ao.b(aw.a)};
		}

		@Override
		public YoDataEntity deserialize(e_2 decoder) {
			k_2.b(decoder, "decoder");
			s descriptor = getDescriptor();
			b_2 input = decoder.a(descriptor);
			String error = null;
			String source = null;
			// bit 0: error read, bit 1: source read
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
				} else if (index != 0 && index != 1) {
					throw new ad(index);
				}
				// In the all-in-order mode, both branches run in the same pass in index order.
				if (readAll || index == 0) {
					l_2 stringSerializer = (l_2) aw.a;
					// When an index repeats, the earlier value is passed along instead of a fresh
					// decode.
					error = (String) ((seenFields & 1) != 0 ? input.b(descriptor, 0, stringSerializer, error) : input.b(descriptor, 0, stringSerializer));
					seenFields |= 1;
				}
				if (readAll || index == 1) {
					l_2 stringSerializer = (l_2) aw.a;
					source = (String) ((seenFields & 2) != 0 ? input.b(descriptor, 1, stringSerializer, source) : input.b(descriptor, 1, stringSerializer));
					seenFields |= 2;
				}
				// In the all-in-order mode, every field was read in this one pass, so no further
				// index is fetched.
				if (readAll) {
					break;
				}
			}
			input.a(descriptor);
			// For example, input holding only source gives seenFields 2, so error falls back to
			// "notProvided".
			return new YoDataEntity(seenFields, error, source, null);
		}

		@Override
		public s getDescriptor() {
			return serialDescriptor;
		}

		@Override
		public void serialize(j_2 encoder, YoDataEntity yoDataEntity) {
			k_2.b(encoder, "encoder");
			k_2.b(yoDataEntity, "obj");
			s descriptor = getDescriptor();
			c_2 output = encoder.a(descriptor, new l_2[0]);
			YoDataEntity.write$Self(yoDataEntity, output, descriptor);
			output.a(descriptor);
		}
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(g_2 marker) {
			this();
		}

		public final l_2<YoDataEntity> serializer() {
			return YoDataEntity.serializer.INSTANCE;
		}
	}
}
