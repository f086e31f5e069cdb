#!/usr/bin/env bash
# Stand-in for several machines on one: network namespaces bc1..bcN, host i at 10.77.0.i/24,
# joined by veth to a bridge at 10.77.0.254 in the calling namespace, where the controller listens.
# stubs/hosts.sh up N | stubs/hosts.sh down N   (root and iproute2 needed)
set -eu
case "$1" in
up)
    ip link add bcbr type bridge
    ip addr add 10.77.0.254/24 dev bcbr
    ip link set bcbr up
    for i in $(seq 1 "$2"); do
        ip netns add "bc$i"
        ip link add "bcv$i" type veth peer name eth0 netns "bc$i"
        ip link set "bcv$i" master bcbr up
        ip -n "bc$i" addr add "10.77.0.$i/24" dev eth0
        ip -n "bc$i" link set eth0 up
        ip -n "bc$i" link set lo up
    done ;;
down)
    for i in $(seq 1 "$2"); do
        ip netns del "bc$i" || true
    done
    ip link del bcbr || true ;;
*)
    echo "usage: $0 up|down N" >&2
    exit 2 ;;
esac
