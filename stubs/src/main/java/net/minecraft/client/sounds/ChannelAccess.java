// Stand-in for the host API net.minecraft.client.sounds.ChannelAccess, written from the mod's calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private Channel channel;

        public ChannelHandle(Channel channel) { this.channel = channel; }

        /**
         * Runs inline; Minecraft queues this on its sound executor.
         */
        public void execute(Consumer<Channel> action) { if (channel != null) action.accept(channel); }
        public void release() { channel = null; }
        public boolean isStopped() { return channel == null; }
    }
}
