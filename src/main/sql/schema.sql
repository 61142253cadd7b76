-- Central database of the user data: one row per account.
CREATE TABLE IF NOT EXISTS userdata (
    account  varchar PRIMARY KEY,
    version  integer NOT NULL,
    computer varchar,
    xmldata  bytea NOT NULL
);
