// Stand-in for the host API software.bernie.geckolib.constant.dataticket.DataTicket, written from the mod's calls.
package software.bernie.geckolib.constant.dataticket;

public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) { this.id = id; this.objectType = objectType; }

    public String id() { return id; }
    public Class<? extends D> objectType() { return objectType; }
}
