public class Cell {


   public WidgetNode owner;


   public int capacity = 26;


   public int layer;


}
