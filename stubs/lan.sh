#!/usr/bin/env bash
# Stand-in for the phone's home Wi-Fi LAN: network namespaces on this machine, nothing leaves them.
#   lanscan-phone  the phone: bridge br0 with 192.168.77.10/24, and the MAC vendor lookup stand-in
#                  (MacVendorLookup.java) on its loopback, port 8077
#   lanscan-h1..3  hosts, each on a veth into br0, with a MAC of a real vendor prefix:
#                  Apple and Hewlett Packard (in oui.txt), Raspberry Pi (not in it)
# Usage: stubs/lan.sh up | down | run CMD...   (root; iproute2, iputils-ping)
# run brings the LAN up when it is down, then runs CMD inside lanscan-phone.
set -eu
DIR=$(cd "$(dirname "$0")" && pwd)
PHONE=lanscan-phone
HOSTS="lanscan-h1=192.168.77.21=00:03:93:4c:53:21 lanscan-h2=192.168.77.37=00:1b:78:4c:53:37 lanscan-h3=192.168.77.102=b8:27:eb:4c:53:66"

up() {
  ip netns list | grep -qw "$PHONE" && return 0
  ip netns add "$PHONE"
  ip -n "$PHONE" link set lo up
  ip -n "$PHONE" link add br0 address 02:4c:53:77:00:0a type bridge
  ip -n "$PHONE" addr add 192.168.77.10/24 dev br0
  ip -n "$PHONE" link set br0 up
  # An address that no host holds fails ARP in 0.2 s, not 3 s: the same answer, a shorter scan.
  ip netns exec "$PHONE" sysctl -qw net.ipv4.neigh.br0.mcast_solicit=1 net.ipv4.neigh.br0.retrans_time_ms=200
  i=0
  for h in $HOSTS; do
    IFS== read -r ns addr mac <<< "$h"
    i=$((i + 1))
    ip netns add "$ns"
    ip -n "$ns" link set lo up
    ip -n "$PHONE" link add "veth$i" type veth peer name eth0 netns "$ns"
    ip -n "$PHONE" link set "veth$i" master br0 up
    ip -n "$ns" link set eth0 address "$mac"
    ip -n "$ns" addr add "$addr/24" dev eth0
    ip -n "$ns" link set eth0 up
  done
  ip netns exec "$PHONE" setsid java -Doui="$DIR/oui.txt" "$DIR/MacVendorLookup.java" 8077 > /dev/null 2>&1 < /dev/null &
  echo $! > /tmp/lanscan-lookup.pid
  for _ in $(seq 50); do
    ip netns exec "$PHONE" bash -c 'echo > /dev/tcp/127.0.0.1/8077' 2> /dev/null && return 0
    sleep 0.2
  done
  echo "lan.sh: the MAC vendor lookup stand-in did not start" >&2
  return 1
}

down() {
  [ -f /tmp/lanscan-lookup.pid ] && kill "$(cat /tmp/lanscan-lookup.pid)" 2> /dev/null || true
  rm -f /tmp/lanscan-lookup.pid
  for h in $HOSTS; do
    ip netns del "${h%%=*}" 2> /dev/null || true
  done
  ip netns del "$PHONE" 2> /dev/null || true
}

case "${1:-}" in
  up) up ;;
  down) down ;;
  run) shift; up >&2; exec ip netns exec "$PHONE" "$@" ;;
  *) echo "usage: $0 up | down | run CMD..." >&2; exit 2 ;;
esac
