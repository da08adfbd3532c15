// Font layout (ObjectSlot.fontLayout of a font; the glyph frames are ObjectSlot.glyphs).
public class Palette {


   // char code (0-255) -> glyph code; 0 = character not drawn (GameUtil.mapChar)
   public short[] charMap;

   // glyph code -> frame index in the glyph Pack; 255 = no glyph (GameUtil.glyphIndex)
   public short[] glyphMap = null;

   // metrics: [1] line height, [2] offset of the first row
   public byte[] metrics = null;



}
