public class Defaults
{
}
