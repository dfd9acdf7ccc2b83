#!/bin/bash
# Writes src/main/assets/PhoneBook.CHDB, the organisation database the phonebook copies on first use
# (PhonebookFragment.copyDb): the ORGBean table (columns as xUtils maps phonebook.bean.ORGBean) with the
# units under the root "10000000". A refresh from the server's `struct` updates the rows later.
# Needs sqlite3. Usage: bash build/phonebook-db.sh
set -euo pipefail
cd "$(dirname "$0")/.."
db=src/main/assets/PhoneBook.CHDB
rm -f "$db"
sqlite3 "$db" <<'SQL'
CREATE TABLE "ORGBean" ("org_id" TEXT PRIMARY KEY, "org_name" TEXT, "parent_id" TEXT, "dpt_name" TEXT,
    "expanded" INTEGER, "level" INTEGER, "mhasChild" INTEGER, "mhasParent" INTEGER, "collect" INTEGER,
    "clickable" INTEGER, "firstLevel" INTEGER);
INSERT INTO "ORGBean" ("org_id", "org_name", "parent_id", "dpt_name") VALUES
    ('D000', '集团总部', '10000000', ''),
    ('D100', '信息技术部', 'D000', ''),
    ('D110', '软件开发组', 'D100', ''),
    ('D120', '运维保障组', 'D100', ''),
    ('D200', '财务共享中心', 'D000', ''),
    ('D300', '人力资源部', 'D000', '');
SQL
