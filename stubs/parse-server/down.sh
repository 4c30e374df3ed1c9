#!/usr/bin/env bash
# Stops what up.sh started.
state=/tmp/velroria-started
[ -f "$state" ] || exit 0
while read -r what a b; do
    case "$what" in
        node) kill "$a" 2>/dev/null || true ;;
        pg) pg_ctlcluster "$a" "$b" stop || true ;;
    esac
done < "$state"
rm -f "$state"
