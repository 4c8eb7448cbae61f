#!/bin/sh
# Stand-in for the product's cluster installer, a separate program that is not part of this
# project. The proxy filter runs it from <PssI3Root>/products/www/install/ (copy it there):
#
#   psww_cluster_install.sh "<cluster>" "<jvmId>" ["<ports>"] [<contextRoot>]
#     creates the next free instance under products/www/instances/ from instance 1's files,
#     records its arguments in the new instance's etc/cluster_install.txt and prints only the
#     new instance id ("Error" when the cluster or JVM id is missing);
#   psww_cluster_install.sh -jvmName "<name>" "<instanceName>"
#     records the JVM's name as the line <instanceName>=<name> in install/jvm_names.txt.

dir=$(cd "$(dirname "$0")" && pwd)
instances="$dir/../instances"

if [ "$1" = "-jvmName" ]; then
    name=$2
    instance=$3
    names="$dir/jvm_names.txt"
    touch "$names"
    grep -v "^$instance=" "$names" > "$names.new"
    echo "$instance=$name" >> "$names.new"
    mv "$names.new" "$names"
    exit 0
fi

cluster=$1
jvm=$2
ports=$3
context=$4
# without ports the context root comes third
case $ports in
    port=*) ;;
    *) context=$3 ports= ;;
esac
if [ -z "$cluster" ] || [ -z "$jvm" ] || [ ! -d "$instances/1" ]; then
    echo Error
    exit 1
fi

id=2
while [ -e "$instances/$id" ]; do
    id=$((id + 1))
done
cp -r "$instances/1" "$instances/$id"
rm -f "$instances/$id"/etc/*.stat
printf 'cluster=%s\njvmId=%s\nports=%s\ncontextRoot=%s\n' "$cluster" "$jvm" "$ports" "$context" \
    > "$instances/$id/etc/cluster_install.txt"
echo "$id"
