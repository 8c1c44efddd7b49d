package rs.weather.radar.foreca.model;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * What the radar server offers, {"images": [image, ...]}: one ImageData per layer, by layer id.
 */
public final class CapabilitiesData {
    public static final Companion Companion = new Companion();
    public final List<ImageData> images = new ArrayList<>();

    /**
     * Null when the server offers no such layer.
     */
    public ImageData getImageData(int id) {
        for (ImageData image : images) {
            if (image.id == id) {
                return image;
            }
        }
        return null;
    }

    public static final class Companion {
        private static final JsonTreeSerializer<CapabilitiesData> serializer = new JsonTreeSerializer<CapabilitiesData>("CapabilitiesData") {
            @Override
            CapabilitiesData read(JsonObject json) {
                CapabilitiesData data = new CapabilitiesData();
                for (JsonElement image : json.getArray("images")) {
                    data.images.add(ImageData.read(image.getJsonObject()));
                }
                return data;
            }
        };

        private Companion() {
        }

        public KSerializer<CapabilitiesData> serializer() {
            return serializer;
        }
    }
}
