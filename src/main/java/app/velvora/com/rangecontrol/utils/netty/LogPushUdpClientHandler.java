/*
 * Sends UTF-8 text datagrams to a given address over a single UDP channel that is created lazily
 * and then shared. A new instance of this class is installed as that channel's inbound handler, so
 * any datagram arriving back on the same local port is decoded and logged. senderInternal is the
 * entry point: it obtains the channel, queues the packet and optionally attaches a completion
 * listener.
 */
package app.velvora.com.rangecontrol.utils.netty;

import android.util.Log;

import java.net.InetSocketAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

/**
 * UDP客户端：向轨迹服务器发送心跳，记录服务器的回复
 */
public class LogPushUdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * Shared by all senders once bound. It is never closed or rebuilt here.
     */
    private static Channel channel;

    /**
     * synchronized ensures that two first callers cannot each bind a channel and an event loop.
     */
    private static synchronized Channel getChannel() throws InterruptedException {
        if (channel == null) {
            Bootstrap bootstrap = new Bootstrap()
                    .group(new NioEventLoopGroup(1))
                    .channel(NioDatagramChannel.class)
                    .handler(new LogPushUdpClientHandler());
            // bind(0) takes any free local port, and sync() blocks the calling thread until the
            // bind completes or is interrupted.
            channel = bootstrap.bind(0).sync().channel();
        }
        return channel;
    }

    /**
     * 以一个UTF-8数据报发送msg；listener不为空时在发送完成后被通知
     */
    public static void senderInternal(String msg, InetSocketAddress to, ChannelFutureListener listener)
            throws InterruptedException {
        // copiedBuffer encodes msg as UTF-8 into a new buffer, which the datagram carries to the
        // address in to.
        DatagramPacket packet = new DatagramPacket(Unpooled.copiedBuffer(msg, CharsetUtil.UTF_8), to);
        // writeAndFlush is asynchronous, so returning from this method does not mean the packet
        // was sent.
        ChannelFuture future = getChannel().writeAndFlush(packet);
        if (listener != null) {
            // The listener runs on the channel's event loop when the write completes, whether it
            // succeeds or fails.
            future.addListener(listener);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        // Each reply is logged at debug level under the tag "HTTP" and is not otherwise used.
        Log.d("HTTP", packet.content().toString(CharsetUtil.UTF_8));
    }
}
