public class Holder
{
    public Entity target2;
}
