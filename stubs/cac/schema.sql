-- Stand-in for the database of the CAC (access control) program, which is not available here.
-- It holds only the tables and columns that FingerReaderProject reads and writes
-- (users in APP_USUARIOS, profiles in APP_PERFILES). Load it into MariaDB/MySQL as root:
--   mysql -u root < stubs/cac/schema.sql
-- The program connects to database bdmds as root with an empty password, on port 3306
-- (CAC before 1.8) or 3307 (CAC 1.8 and later).

CREATE DATABASE IF NOT EXISTS bdmds;
USE bdmds;

CREATE TABLE IF NOT EXISTS APP_PERFILES (
    ID     INT NOT NULL PRIMARY KEY,
    NOMBRE VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS APP_USUARIOS (
    ID        INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    NOMBRE    VARCHAR(50),
    APELLIDOS VARCHAR(150),
    TARJETA   VARCHAR(45),   -- proximity card code
    TECLADO   VARCHAR(45),   -- keypad code
    HUELLA    VARCHAR(45),   -- program identifier of fingerprint-only users (CAC 1.8 and later)
    PERFIL    INT
);

-- 120, 125, 126 and 127 are the special profiles that CACProfile names itself.
INSERT IGNORE INTO APP_PERFILES (ID, NOMBRE) VALUES
    (1, 'Empleados'),
    (2, 'Mantenimiento'),
    (120, 'Reset capacity'),
    (125, 'Super-users without incidents'),
    (126, 'Super-users with incidents'),
    (127, 'Users without restrictions');
