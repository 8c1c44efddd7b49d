/*
 * Draws the current location's name as a text label on a board object, sized to the board and
 * tinted to match its light material. Attach creates the text field and adds it to the content
 * container, detach removes it, and each update rewrites the text, recenters it and recomputes its
 * color. Update depends on attach having run first, because the text field is only created there.
 */
package yo.lib.gl.houses;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.font.FontStyle;
import rs.lib.ui.text.TextField;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationInfo;

public final class NameBoardPart extends StaticObjectPart {
    private TextField text;
    private float[] colorTransform;
    private float scale;

    public NameBoardPart(String fileName, float distance) {
        super(fileName, distance);
        this.colorTransform = ColorTransforms.Companion.create();
        this.scale = 1.0F;
        this.setMaterial("light");
    }

    @Override
    protected void doAttach() {
        FontStyle mediumFontStyle = this.getYostage().mediumFontStyle;
        this.text = new TextField(mediumFontStyle);
        float h = mediumFontStyle.getSize();
        float p = (float) 14;
        // The scale makes the font render 14 vector units high: with a font size of 28 and a
        // vector scale of 1, the scale is 0.5.
        this.scale = p * this.getVectorScale() / h;
        this.text.setScaleX(this.scale);
        this.text.setScaleY(this.scale);
        this.text.setAlignment(2);
        // Letter spacing is divided by the scale, so the gap is still 1.5 vector units after the
        // field is scaled.
        this.text.setLetterSpacing(this.getVectorScale() * 1.5F / this.scale);
        this.text.setColor(7829367);
        DisplayObjectContainer container = this.getContentContainer();
        container.addChild((DisplayObject) this.text);
        super.doAttach();
    }

    @Override
    protected void doDetach() {
        DisplayObjectContainer container = this.getContentContainer();
        container.removeChild((DisplayObject) this.text);
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        super.doStageModelChange(delta);
    }

    @Override
    protected void doUpdate() {
        super.doUpdate();
        LocationInfo info = this.getStageModel().getLocation().getInfo();
        String name;
        // If the location info or its name is missing, a question mark is shown.
        if (info == null || (name = info.getName()) == null) {
            name = "?";
        }

        this.text.setText(name);

        // center the text on the board
        float x = this.getVectorScale() * 201.5F / 2.0F;
        // The board centre is half of 201.5 by 18.95 vector units; subtracting half the scaled
        // text width and height puts the middle of the text on that centre.
        this.text.setX(x - this.text.getTextWidth() * this.scale / 2.0F);
        float y = this.getVectorScale() * 18.95F / 2.0F;
        this.text.setY(y - this.text.getTextHeight() * this.scale / 2.0F);

        // The text is tinted gray first and then combined with the light-material transform for
        // this distance, so it follows the same lighting as the board.
        float[] textTransform = this.text.requestColorTransform();
        ColorTransforms.tint(textTransform, 7829367);
        this.getStageModel().findColorTransform(this.colorTransform, this.getDistance(), "light");
        ColorTransforms.concat(textTransform, this.colorTransform);
        this.text.setColorTransform(textTransform);
    }
}
