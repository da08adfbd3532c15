public class Cell {


   public NodeTable owner;


   public int capacity = 26;


   public int layer;


}
