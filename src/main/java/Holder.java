/**
 * Wraps one soft-key entity; MenuState.relink fills it and MenuState.cleanup clears it.
 */
public class Holder
{
    public Entity softKey;
}
