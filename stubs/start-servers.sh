#!/bin/bash
# Stand-in for the app's backend servers: compiles stubs/server and starts StandInServer (HTTPS 9085, chat 9993) unless 9085 already answers.
cd "$(dirname "$0")/.." || exit 1
up() { (exec 3<>/dev/tcp/${STANDIN_HOST:-127.0.0.1}/9085) 2>/dev/null; }
up && exit 0
mkdir -p target/standin
javac -encoding UTF-8 -nowarn -d target/standin stubs/server/*.java || exit 1
nohup java -Dfile.encoding=UTF-8 -cp target/standin StandInServer stubs/server/data.json </dev/null >>target/standin.log 2>&1 &
echo $! >target/standin.pid
for i in $(seq 200); do up && exit 0; sleep 0.1; done
echo "stand-in server did not start, see target/standin.log" >&2
exit 1
