CREATE TABLE kv (ns, k, v, PRIMARY KEY (ns, k));
CREATE TABLE recipients (key PRIMARY KEY, type, blocked, hidden, muteUntil, expireMessages, expireTimerVersion DEFAULT 1);
CREATE TABLE channels (key PRIMARY KEY, recipient UNIQUE, lastRead, pinned);
CREATE TABLE users (key PRIMARY KEY, recipientKey UNIQUE, aci UNIQUE, pni, number, givenName, familyName, about,
    aboutEmoji, profileKey, avatarPath, username, sealedSenderMode, storageId, self);
CREATE TABLE chatGroups (key PRIMARY KEY, recipient UNIQUE, masterKeyBytes UNIQUE, title, description, avatarPath,
    revision, disappearingTimer, distributionId, members, storageId);
CREATE TABLE messages (key PRIMARY KEY, senderKey, receiverKey, body, bodyRanges, dateSent, dateReceived, receiptType,
    receiptTimestamp, expiresIn, expireStarted, storyType, infoMessage, read, viewOnce, flags, originalMessageKey,
    parentPath, threadRootKey);
CREATE TABLE attachments (key PRIMARY KEY, messageKey, pointer, location);
CREATE TABLE quotes (key PRIMARY KEY, messageKey, quotedMessageKey, body, bodyRanges, type);
CREATE TABLE reactions (key, messageKey, authorKey, emoji, timestamp, PRIMARY KEY (messageKey, authorKey));
CREATE TABLE receipts (key PRIMARY KEY, userKey, messageKey, type, timestamp, protocol);
CREATE TABLE drafts (channelKey PRIMARY KEY, body, bodyRanges, quotedMessageKey);
CREATE TABLE calls (key PRIMARY KEY, callId UNIQUE, conversationRecipient, incoming, video, status, timestamp);
CREATE TABLE canvases (key PRIMARY KEY, channelKey, identifier);
CREATE TABLE canvasEntries (canvasKey, authorKey, title, body, bodyRanges, version);
CREATE TABLE proxies (key, host, port, identifier, remoteId);
CREATE TABLE polls (key PRIMARY KEY, messageKey, question, options, multiple);
CREATE TABLE pollVotes (pollKey, voterKey, options, PRIMARY KEY (pollKey, voterKey));
CREATE TABLE identities (address PRIMARY KEY, identityKey);
CREATE TABLE sessions (store, name, deviceId, record, PRIMARY KEY (store, name, deviceId));
CREATE TABLE prekeys (store, kind, id, record, lastResort, used, PRIMARY KEY (store, kind, id));
CREATE TABLE senderKeys (store, name, deviceId, distributionId, record, PRIMARY KEY (store, name, deviceId, distributionId));
CREATE TABLE senderKeyShared (store, distributionId, name, deviceId, PRIMARY KEY (store, distributionId, name, deviceId));
CREATE INDEX IF NOT EXISTS messagesByReceiver ON messages (receiverKey, dateSent);
CREATE INDEX IF NOT EXISTS attachmentsByMessage ON attachments (messageKey);
