-- Tables of database cedb used by DatabaseHelper. Safe to load again.

-- Dial-up proxies; writeProxy upserts by ip and port.
CREATE TABLE IF NOT EXISTS ce_proxy (
	ip VARCHAR(64) NOT NULL,
	port INT NOT NULL,
	publicip VARCHAR(64),
	area VARCHAR(64),
	carrier VARCHAR(64),
	https TINYINT NOT NULL DEFAULT 0,
	state TINYINT NOT NULL DEFAULT 0,
	fromtag VARCHAR(64),
	logdt TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (ip, port)
);

-- Exclusive proxies; writeExclusiveProxy upserts by ip and port, state > 0 counts as usable.
CREATE TABLE IF NOT EXISTS ce_proxy_ex (
	ip VARCHAR(64) NOT NULL,
	port INT NOT NULL,
	publicip VARCHAR(64),
	area VARCHAR(64),
	carrier VARCHAR(64),
	state BIGINT NOT NULL DEFAULT 0,
	logdt TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (ip, port)
);

-- One row per dial, written by logDial.
CREATE TABLE IF NOT EXISTS ce_dial_log (
	id BIGINT NOT NULL AUTO_INCREMENT,
	ip VARCHAR(64),
	publicip VARCHAR(64),
	dialms INT,
	tag VARCHAR(64),
	logdt TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
);
