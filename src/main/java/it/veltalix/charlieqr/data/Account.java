package it.veltalix.charlieqr.data;

/**
 * Sessione del gestore: id = locale su cui ha fatto login, name = utente.
 */
public class Account implements Item {

    private final int id;
    private final String name;
    private final boolean active;
    private final Roles.Role type;

    public Account(int id, String name, boolean active, Roles.Role type) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.type = type;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Roles.Role getType() {
        return type;
    }
}
