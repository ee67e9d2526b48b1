// Stand-in for Minecraft's server world: only its day time, in ticks (24000 a day).
package net.minecraft.server.level;

public class ServerLevel {
    private volatile long dayTime;

    public long getDayTime() {
        return dayTime;
    }

    /** Host side: sets the world's day time. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
