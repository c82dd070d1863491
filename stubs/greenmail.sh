#!/usr/bin/env bash
# Stand-in for the program's host: GreenMail standalone 1.6.15, a real mail server from Maven
# Central, on 127.0.0.1 with IMAPS on port 3993 (self-signed certificate) and SMTP on 3025.
# One user, reader@example.com with password secret, whose Inbox is preloaded with the sample
# messages in stubs/preload/. Runs in the foreground until stopped.
set -e
cd "$(dirname "$0")/.."
mvn -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/stubs
exec java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 \
  -Dgreenmail.users=reader:secret@example.com -Dgreenmail.users.login=email \
  -Dgreenmail.preload.dir=stubs/preload -jar target/stubs/greenmail-standalone-1.6.15.jar
