// Font layout (ObjectSlot.controlPart of a font; the glyph frames are ObjectSlot.effectPart).
public class Palette {


   // char code (0-255) -> glyph code; 0 = character not drawn (GameUtil.mapChar)
   public short[] offsets;

   // glyph code -> frame index in the glyph Pack; 255 = no glyph (GameUtil.glyphIndex)
   public short[] layers = null;

   // metrics: [1] line height, [2] offset of the first row (read as rawData / metrics elsewhere)
   public byte[] flags = null;



}
