/**
 * Public holder of string arrays, flags, two long values and data arrays; the constructor leaves
 * every field at its default.
 */
public final class StateData {
   public String[] titles;
   public String[] labels;
   public boolean enabled;
   public boolean dirty;
   public boolean locked;
   public long timestamp;
   public long lastUpdate;
   public boolean visible;
   public int[] codes;
   public byte[][] blobs;
   public int[] counts;

   public StateData(ScriptVm vm) {
   }
}
