/*
 * Value object for a payment request: the amount, a mark, the commodity, and the server and role
 * it is for. Every field is set once in the constructor and read through an accessor with the same
 * name.
 */
package com.mivaria.operate.api;

/**
 * An order a game asks the SDK to pay.
 */
public class TheeOrder {
    /**
     * Kept as a double, so binary rounding applies; for example 0.1 + 0.2 does not give exactly
     * 0.3.
     */
    private final double money;
    private final String mark;
    private final String commodity;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    /**
     * Kept as a string, like the ids and names, and never parsed as a number.
     */
    private final String roleLevel;

    public TheeOrder(double money, String mark, String commodity, String serverId, String serverName,
                     String roleId, String roleName, String roleLevel) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    public double money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public String serverId() {
        return serverId;
    }

    public String serverName() {
        return serverName;
    }

    public String roleId() {
        return roleId;
    }

    public String roleName() {
        return roleName;
    }

    public String roleLevel() {
        return roleLevel;
    }
}
