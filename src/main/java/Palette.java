public class Palette extends Layout {


   public short[] offsets;

   public short[] layers = null;

   public byte[] flags = null;



}
