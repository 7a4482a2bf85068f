// Stand-in for Minecraft 1.18.2 (net.minecraft.client.Minecraft): only the members the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.GLX;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public Entity f_91076_;
    public HitResult f_91077_;
    public Screen f_91080_;
    private ClientPacketListener connection;

    /**
     * This stub's constructor takes no arguments, unlike Minecraft, whose constructor takes the
     * launch configuration and builds the window, renderers and resource managers.
     */
    public Minecraft() {
        instance = this;
        GLX._init();
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    // This client only plays on remote servers: there is never an integrated one.
    public MinecraftServer m_91092_() {
        return null;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    // Logging in to a server: its overworld arrives with the login, then Forge rebuilds the client commands.
    public void joinWorld() {
        f_91073_ = new ClientLevel(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")),
                new ResourceLocation("overworld")), Holder.direct(new Biome(0.8F)));
        Connection link = new Connection();
        connection = new ClientPacketListener(link, f_91073_);
        link.m_129505_(connection);
        f_91080_ = null;
        ClientCommandHandler.init();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent(link));
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            f_91073_.tick();
            // The crosshair rests on the first entity in view, if any.
            f_91076_ = f_91073_.entitiesForRendering().isEmpty() ? null : f_91073_.entitiesForRendering().get(0);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void clearLevel(Screen screen) {
        if (connection != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedOutEvent(connection.m_6198_()));
        }
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(f_91073_));
        }
        connection = null;
        f_91073_ = null;
        f_91080_ = screen;
    }
}
