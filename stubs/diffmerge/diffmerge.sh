#!/bin/sh
# Stand-in for DiffMerge's launch script (a desktop diff tool): it opens no window, it appends one
# line per call to a log file, with the arguments and, for each file argument, whether it exists.
# The log file is $DIFFMERGE_LOG, or diffmerge.log beside this script.
log="${DIFFMERGE_LOG:-$(dirname "$0")/diffmerge.log}"
line="diffmerge.sh"
for arg in "$@"; do
    case "$arg" in
        --*) line="$line $arg" ;;
        *) if [ -e "$arg" ]; then line="$line $arg (exists)"; else line="$line $arg (missing)"; fi ;;
    esac
done
echo "$line" >> "$log"
