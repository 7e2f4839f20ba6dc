-- Schema of the Equation database (<storageRoot>/equation.db), applied when the database is new.
-- Statements are separated by ';' at the end of a line.
CREATE TABLE kv (ns TEXT NOT NULL, k TEXT NOT NULL, v, PRIMARY KEY (ns, k));

CREATE TABLE recipients (id TEXT PRIMARY KEY, type INTEGER NOT NULL, blocked INTEGER NOT NULL DEFAULT 0,
    hidden INTEGER NOT NULL DEFAULT 0, mute_until INTEGER NOT NULL DEFAULT 0,
    expire_messages INTEGER NOT NULL DEFAULT 0, expire_timer_version INTEGER NOT NULL DEFAULT 1);

CREATE TABLE channels (id TEXT PRIMARY KEY, recipient_key TEXT NOT NULL UNIQUE,
    last_read INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0);

CREATE TABLE users (id TEXT PRIMARY KEY, recipient_key TEXT NOT NULL UNIQUE, aci TEXT UNIQUE, pni TEXT, number TEXT,
    given_name TEXT, family_name TEXT, about TEXT, about_emoji TEXT, profile_key BLOB, avatar_path TEXT,
    username TEXT, sealed_sender_mode INTEGER NOT NULL DEFAULT 0, storage_id BLOB, is_self INTEGER NOT NULL DEFAULT 0);

CREATE TABLE chat_groups (id TEXT PRIMARY KEY, recipient_key TEXT NOT NULL UNIQUE, master_key BLOB NOT NULL UNIQUE,
    group_id BLOB NOT NULL UNIQUE, title TEXT, description TEXT, avatar_path TEXT, revision INTEGER NOT NULL DEFAULT 0,
    disappearing_timer INTEGER NOT NULL DEFAULT 0, distribution_id TEXT NOT NULL, storage_id BLOB);

CREATE TABLE group_members (group_key TEXT NOT NULL, user_key TEXT NOT NULL, role INTEGER NOT NULL DEFAULT 1,
    PRIMARY KEY (group_key, user_key));

CREATE TABLE messages (id TEXT PRIMARY KEY, sender_key TEXT, receiver_key TEXT NOT NULL, body TEXT, body_ranges TEXT,
    date_sent INTEGER NOT NULL DEFAULT 0, date_received INTEGER NOT NULL DEFAULT 0,
    receipt_type INTEGER NOT NULL DEFAULT -1, receipt_timestamp INTEGER NOT NULL DEFAULT 0,
    expires_in INTEGER NOT NULL DEFAULT 0, expire_started INTEGER NOT NULL DEFAULT 0,
    story_type INTEGER NOT NULL DEFAULT 0, info_message TEXT, read INTEGER NOT NULL DEFAULT 0,
    view_once INTEGER NOT NULL DEFAULT 0, flags INTEGER NOT NULL DEFAULT 0, original_message_key TEXT,
    parent_path TEXT, thread_root_key TEXT);

CREATE TABLE attachments (id TEXT PRIMARY KEY, message_key TEXT NOT NULL, pointer BLOB NOT NULL, location TEXT);

CREATE TABLE quotes (id TEXT PRIMARY KEY, message_key TEXT, quoted_message_key TEXT, body TEXT, body_ranges TEXT,
    type INTEGER NOT NULL DEFAULT 0);

CREATE TABLE reactions (id TEXT PRIMARY KEY, message_key TEXT NOT NULL, author_key TEXT NOT NULL, emoji TEXT,
    timestamp INTEGER NOT NULL DEFAULT 0, UNIQUE (message_key, author_key));

CREATE TABLE receipts (id TEXT PRIMARY KEY, user_key TEXT, message_key TEXT NOT NULL, type INTEGER NOT NULL,
    timestamp INTEGER NOT NULL DEFAULT 0, protocol INTEGER NOT NULL DEFAULT 0);

CREATE TABLE drafts (channel_key TEXT PRIMARY KEY, body TEXT, body_ranges TEXT, quoted_message_key TEXT,
    updated INTEGER NOT NULL DEFAULT 0);

CREATE TABLE calls (id TEXT PRIMARY KEY, call_id INTEGER NOT NULL UNIQUE, recipient_key TEXT NOT NULL,
    incoming INTEGER NOT NULL DEFAULT 0, video INTEGER NOT NULL DEFAULT 0, status TEXT, timestamp INTEGER NOT NULL DEFAULT 0);

CREATE TABLE canvases (id TEXT PRIMARY KEY, channel_key TEXT NOT NULL, identifier TEXT NOT NULL);

CREATE TABLE canvas_entries (canvas_key TEXT NOT NULL, author_key TEXT, title TEXT, body TEXT, body_ranges TEXT,
    version INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0);

CREATE TABLE proxies (id TEXT PRIMARY KEY, host TEXT, port INTEGER, identifier TEXT, remote_id TEXT);

CREATE TABLE polls (id TEXT PRIMARY KEY, message_key TEXT NOT NULL, question TEXT, options TEXT,
    multiple INTEGER NOT NULL DEFAULT 0);

CREATE TABLE poll_votes (poll_key TEXT NOT NULL, voter_key TEXT NOT NULL, options TEXT, PRIMARY KEY (poll_key, voter_key));

CREATE TABLE identities (address TEXT PRIMARY KEY, identity_key BLOB NOT NULL, trust INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0);

CREATE TABLE sessions (store TEXT NOT NULL, name TEXT NOT NULL, device_id INTEGER NOT NULL, record BLOB NOT NULL,
    PRIMARY KEY (store, name, device_id));

CREATE TABLE prekeys (store TEXT NOT NULL, kind INTEGER NOT NULL, key_id INTEGER NOT NULL, record BLOB NOT NULL,
    last_resort INTEGER NOT NULL DEFAULT 0, used INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (store, kind, key_id));

CREATE TABLE sender_keys (store TEXT NOT NULL, name TEXT NOT NULL, device_id INTEGER NOT NULL,
    distribution_id TEXT NOT NULL, record BLOB NOT NULL, PRIMARY KEY (store, name, device_id, distribution_id));

CREATE TABLE sender_key_shared (store TEXT NOT NULL, distribution_id TEXT NOT NULL, name TEXT NOT NULL,
    device_id INTEGER NOT NULL, PRIMARY KEY (store, distribution_id, name, device_id));

CREATE INDEX IF NOT EXISTS messages_receiver ON messages (receiver_key, date_sent);
CREATE INDEX IF NOT EXISTS messages_sender ON messages (sender_key, date_sent);
CREATE INDEX IF NOT EXISTS attachments_message ON attachments (message_key);
CREATE INDEX IF NOT EXISTS quotes_message ON quotes (message_key);
CREATE INDEX IF NOT EXISTS receipts_message ON receipts (message_key);
CREATE INDEX IF NOT EXISTS canvas_entries_canvas ON canvas_entries (canvas_key, version);
