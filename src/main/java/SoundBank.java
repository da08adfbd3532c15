public class SoundBank {


   /**
    * clips and data have the same length, 4.
    */
   public SoundClip[] clips = new SoundClip[4];


   public int[] data = new int[4];


   public int clipCount;

}
