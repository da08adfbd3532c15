/**
 * Pairs a loaded cell with the marker entity read from its node.
 */
public class Attachment {


   public Cell cell;


   public Entity marker;


}
