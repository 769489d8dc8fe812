// Part of the container-engine stand-in (see BlackBoxCore): a virtual user.
package top.drararen.blackbox.core.system.user;

public class BUserInfo {
    public final int id;
    public final String name;

    public BUserInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
