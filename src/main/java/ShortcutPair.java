/**
 * Opens two block groups whose names join a prefix built from "a" with keys 1 and 2, and persists
 * state 0 for both. If part 1 of the group keyed 1 is full, its first two bytes set the sound and
 * vibration options, where 1 means on. The read happens only after persistState has run on that
 * group.
 */
public class ShortcutPair
{
    public ShortcutPair()
    {
        ByteKey namePrefix = new ByteKey(ActorController.appendToCopy(ActorController.encodeString("a"), new ByteKey(3)), 3);
        ByteKey number = new ByteKey(1, 3);
        this.second = new BlockGroup(ActorController.appendToCopy(number, namePrefix), ActorController.createBuffers(this), 3);
        number = new ByteKey(2, 3);
        this.first = new BlockGroup(ActorController.appendToCopy(number, namePrefix), ActorController.createBuffers(this), 3);
        ActorController.persistState(0, this.second);
        ActorController.persistState(0, this.first);
        Buffer profile = ActorController.getPart(1, this.second);
        if (profile.full) {
            GameUtil.context.root.engine.session.soundOn = GameUtil.readByte(profile) == 1;
            GameUtil.options().vibration = GameUtil.readByte(profile) == 1;
        }
    }

    public BlockGroup first;
    public BlockGroup second;
}
