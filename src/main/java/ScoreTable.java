/**
 * Declares no fields or methods, so an instance carries only Object's behaviour.
 */
public class ScoreTable
{
}
