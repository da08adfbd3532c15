import javax.microedition.rms.RecordStore;

/**
 * Loads or prepares a record-store payload whose first four bytes hold a checksum of the rest.
 * Mode 0 reads the named record and sets valid only if the stored checksum matches the bytes after
 * the header. Modes 1 and 2 allocate the requested size plus the header and place the cursor and
 * data size just past it. Any other mode leaves payload null and valid false.
 */
public class SaveRecord extends BaseTask
{
    public byte mode;
    public int dataSize;
    public int length;
    public ByteKey recordName;
    public int offset;
    public int recordSize;
    public byte[] payload;
    public boolean valid;
    public byte[] header = new byte[4];

    public SaveRecord(ByteKey record, byte mode, int size)
    {
        this(record, mode, size, true);
    }

    private SaveRecord(ByteKey recordName, byte mode, int size, boolean valid)
    {
        this.mode = mode;
        recordSize = -1;
        this.recordName = new ByteKey(recordName, 3);
        switch(this.mode)
        {
        case 0:
            if(recordSize < 0)
            {
                // Size of the newest record in the store, if there is one
                int storedSize = 0;
                RecordStore store = null;
                try
                {
                    store = RecordStore.openRecordStore(ActorController.decodeString(this.recordName), true);
                    // getNextRecordID() - 1 is the id of the most recently added record. If that
                    // record is gone or the store is empty, the call throws and storedSize stays
                    // 0.
                    storedSize = store.getRecordSize(store.getNextRecordID() - 1);
                }
                catch(Exception e) {}
                // The close sits in its own try, so it runs even when opening or reading failed,
                // as long as the store was opened.
                try
                {
                    if(store != null)
                        store.closeRecordStore();
                }
                catch(Exception e) {}
                if(storedSize > 0)
                    recordSize = storedSize;
            }

            this.length = recordSize;
            // A missing or empty record leaves payload null, which skips the read and ends with
            // valid false.
            if(this.length > 0)
                payload = new byte[this.length];
            if(payload != null)
            {
                // The buffer allocated above is replaced by what readRecord returns, and every
                // size is then taken from the bytes actually read.
                payload = GameUtil.readRecord(this.recordName, null, 0, false);
                int read;
                if(payload == null)
                    read = -1;
                else
                {
                    this.length = payload.length;
                    recordSize = this.length;
                    read = this.length;
                    dataSize = read;
                    offset = 4;
                }
                if(read != -1)
                {
                    // The first four bytes hold the checksum of the rest
                    boolean checksumOk;
                    if(recordSize > 4)
                    {
                        // The checksum covers bytes 4 to dataSize, so a 20-byte record checksums
                        // 16 bytes. offset is set to 0 only so that readInt takes the header, then
                        // goes back to 4 for the data that follows.
                        int computed = (int)ActorController.checksum(payload, 4, dataSize - 4);
                        offset = 0;
                        int stored = ActorController.readInt(this);
                        offset = 4;
                        checksumOk = computed == stored;
                    }
                    else
                        checksumOk = false;
                    this.valid = checksumOk;
                    return;
                }
            }
            this.valid = false;
            return;

        case 1:
        case 2:
            // For example, size 10 gives a 14-byte payload, with recordSize, dataSize and offset
            // at 4 to reserve the header.
            length = size + 4;
            payload = new byte[length];
            recordSize = 4;
            offset = 4;
            dataSize = 4;
            this.valid = true;
            break;

        default:
            break;
        }
    }
}
