#!/bin/sh
# Stand-in for the root filesystem that the app ships on a device: makes the assets busybox_static and
# rootfs.tar.lzma (bin/busybox, bin/sh and usr/sbin/telnetd) under target/assets from Debian's busybox-static.
set -e
out=target/assets root=target/rootfs
rm -rf "$out" "$root" && mkdir -p "$out" "$root/bin" "$root/usr/sbin"
cp /bin/busybox "$out/busybox_static"
cp /bin/busybox "$root/bin/busybox"
ln -s busybox "$root/bin/sh"
ln -s ../../bin/busybox "$root/usr/sbin/telnetd"
tar -C "$root" -cf - bin usr | xz --format=lzma >"$out/rootfs.tar.lzma"
